package com.bradetec.mf.framework.container.cache.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.LogicalStorageNameMapper;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.container.ContainerImpl;
import com.bradetec.mf.framework.container.cache.CacheClosedException;
import com.bradetec.mf.framework.container.cache.IConfigCache;
import com.bradetec.mf.framework.container.cache.IConfigCacheView;
import com.bradetec.mf.framework.container.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements the IConfigCache interface which provides methods to access the cache.
 */
public final class ConfigCache implements IConfigCache, IConfigCacheView
{
    /*
    Class invariants:
    1. m_elements never contains any deleted elements.
    */

    private static final boolean DEBUG = false;

    /** Version number of the data store from which the cache was last backed-up. */
    private static final String DS_BACKUP_VERSION_ATT = "ds_backup_version";

    static final String CONTENT_DIR = "content";
    /**
     * Read only to convert the old format, then deleted.
     */
    private static final String OLD_ELEMENTS_LIST = "list"; // old list file name

    /** This is the name of the persistent file and the key for the memory hash. */
    private static final String CACHE_CONTENT = "cache_content";

    /** This is the name of the persistent info file and the key for the memory hash. */
    private static final String CACHE_INFO = "cache_info";

    public static final String CONFIG_CACHE = ".cache";
    /**
     * Held for as long as a persistent cache is open, and released by close.
     */
    public static final String CACHE_LOCK_FILE = "cache.lock";
    /**
     * Its presence in the cache directory marks an update in progress. It is created at the start
     * of a batch and deleted once the content is written.
     */
    public static final String UPDATE_LOCK_FILE = ".lock";

    /**
     * Set only by the persistent constructor.
     */
    private ContainerImpl m_container;

    /**
     * A map of IElement keyed by entity name.
     * The caller must synchronize access to this map.
     */
    private HashMap m_elements;

    /**
     * A map of directory names.
     * The caller must synchronize access to this map.
     */
    private HashMap m_directories;

    /** The persistent info for the configuration cache. */
    private HashMap m_info;

    /** In-memory indicator that the cache is open. */ 
    private boolean m_open;

    /** The object attribute cache.  This is null for the default non-persistent cache and after close. */
    private ElementCache m_elementCache;

    /** Maps from logical names to storage names and the reverse. */
    private LogicalStorageNameMapper m_logicalMap;

    /** Whether this is a persistent cache. */ 
    private boolean m_isPersistentCache = false;

    /**
     * A set of Threads executing startUpdate.
     * The Thread will be removed when finishUpdate is called.
     * Caller must have a lock on m_cacheUpdateLockFile.
     */
    private HashSet m_updaters;

    /** The directory pathname for this cache. */
    private File m_cacheRootDir;

    /** A flat file copy of the list of IDirElement in the old cache format. */
    private File m_cacheListFile;

    /** This is a flat file copy of the cache content. */
    private File m_cacheContentFile;

    /** This is a flat file copy of m_info. */
    private File m_cacheInfoFile;

    /**
     * Lock taken to represent ownership of the entire cache,
     * to prevent concurrent access by containers.
     */
    private LockFile m_cacheLockFile;

    /** Lock held by the content updater thread while it persists the cache content. */
    private Lock m_updaterLock;

    /** This storage holds the blob entities. */
    private IStorage m_blobStorage;

    /**
     * Lock file used to detect incomplete cache update.
     * The caller must lock this object before accessing or modifying it.
     */
    private File m_cacheUpdateLockFile;

    /**
     * Flag indicating that m_cacheContentFile needs to be updated
     * because the cache has been modified.
     */
    private boolean m_cacheContentIsDirty;

    /**
     * Thread used to update m_cacheContentFile.
     * The caller must lock m_cacheUpdateLockFile before accessing or modifying this object.
     */
    private AsyncContentUpdater m_asyncContentUpdater;



    /**
     * Create a non-persistent cache.
     */
    public ConfigCache()
    {
        // m_updaters and m_cacheUpdateLockFile stay null here; startUpdateInternal and
        // finishUpdateInternal return before touching them when the cache is not persistent.
        initNonPersistent();
    }

    /**
     * Create a non-persistent cache with an element attribute cache.
     */
    public ConfigCache(ContainerImpl container)
    {
        initNonPersistent();
        m_elementCache = new ElementCache(container);
    }

    /**
     * Create a persistent cache object.
     * @param container
     * @param cacheRootDirectoryPath the directory under which the cache will be managed
     * @param logName the log file name associated with the container
     * @throws PersistentCacheException
     */
    public ConfigCache(ContainerImpl container, String cacheRootDirectoryPath,
            String logName) throws PersistentCacheException
    {
        m_container = container;
        m_isPersistentCache = true;
        m_updaters = new HashSet();
        m_updaterLock = new Lock();

        //
        // Prepare to access container cache directory.
        //
        StringBuffer cacheDirectoryName = new StringBuffer();
        // The container's canonical name plus ".cache": a canonical name X gives the directory
        // X.cache under cacheRootDirectoryPath.
        cacheDirectoryName.append(container.getContainerIdentity().getCanonicalName()).
            append(CONFIG_CACHE);
        m_cacheRootDir = new File(cacheRootDirectoryPath, cacheDirectoryName.toString());
        String cacheDirPath = m_cacheRootDir.getPath();

        // Make sure there is a cache directory.
        if (!m_cacheRootDir.exists())
        {
            File parentDir = new File(cacheRootDirectoryPath);
            // Only the container's own directory is created; a missing root directory is an error.
            if (!parentDir.exists())
            {
                StringBuffer msg = new StringBuffer();
                msg.append("Cache root directory \"").append(cacheRootDirectoryPath).
                    append("\" not found.");
                throw new PersistentCacheException(msg.toString());
            }

            boolean createCacheDir = m_cacheRootDir.mkdir();
            if (!createCacheDir)
            {
                StringBuffer msg = new StringBuffer();
                msg.append("Failed to create the persistent cache directory \"").
                    append(m_cacheRootDir.getPath()).append("\".");
                throw new PersistentCacheException(msg.toString());
            }
        }

        // Ensure we have write access to our part of the directory tree.
        if (!m_cacheRootDir.canWrite())
        {
            StringBuffer msg = new StringBuffer();
            msg.append("No write permission in directory \"").append(m_cacheRootDir.getPath()).
                append("\".");
            throw new PersistentCacheException(msg.toString());
        }

        //
        // Lock the cache so other same-id containers cannot use it.
        //
        m_cacheUpdateLockFile = new File(m_cacheRootDir, UPDATE_LOCK_FILE);
        File lockFile = new File(m_cacheRootDir, ConfigCache.CACHE_LOCK_FILE);
        m_cacheLockFile = new LockFile(lockFile.getAbsolutePath());
        // Taken before any cache file is read, so two containers with the same identity never load
        // and rewrite the same content.
        boolean locked = m_cacheLockFile.lock();
        if (!locked)
        {
            StringBuffer msg =
                new StringBuffer("Configuration cache is locked; if there is another container ");
            msg.append("using the cache you must shutdown that container before starting this ");
            msg.append("container, otherwise remove the cache lock file: ");
            msg.append(lockFile.getAbsolutePath());
            throw new PersistentCacheException(msg.toString());
        }

        //
        // Make sure a previous update did not remain incomplete...
        //
        if (m_cacheUpdateLockFile.exists())
        {
            // A leftover update lock file means an earlier update may not have reached disk. The
            // cache lock is released before throwing so the directory can be removed and the
            // container restarted.
            m_cacheLockFile.unlock();
            StringBuffer msg =
                new StringBuffer("Configuration cache is corrupt; the cache directory \"");
            msg.append(m_cacheRootDir.getAbsolutePath()).
                append("\" must be removed before restarting this container");
            throw new PersistentCacheException(msg.toString());
        }

        // Read the cache info file, if it exists.
        m_cacheInfoFile = new File(m_cacheRootDir, CACHE_INFO);
        // readCacheInfoFile ignores I/O errors, including a missing file, and then leaves m_info
        // null; hence the empty map below.
        readCacheInfoFile();
        if (m_info == null)
        {
            m_info = new HashMap();
        }

        // Read the file which contains the cache content, if it exists.
        m_cacheListFile = new File(m_cacheRootDir, OLD_ELEMENTS_LIST);
        m_cacheContentFile = new File(m_cacheRootDir, CACHE_CONTENT);
        // cache_content takes precedence; the old list file is only read when no content file
        // exists.
        if (m_cacheContentFile.exists())
        {
            readCacheContentFile();
        }
        else
        {
            // Initialize cache to empty.
            m_logicalMap = new LogicalStorageNameMapper();

            // If old cache format exists, convert it.
            if (m_cacheListFile.exists())
            {
                // Conversion runs as an update. startUpdate creates the update lock file, and
                // marking content dirty makes finishUpdate start the thread that writes
                // cache_content. The list file is deleted before that write, so a crash in between
                // leaves the update lock file behind and the cache is refused.
                startUpdate();
                readCacheListFile();
                m_cacheContentIsDirty = true;  // will cause conversion to be saved
                m_cacheListFile.delete();
                finishUpdate();
            }
            else
            {
                m_elements = new HashMap();
                m_directories = new HashMap();
            }
        }

        m_elementCache = new ElementCache(m_container, cacheDirPath, logName);
        // Runs after both loading paths and links every loaded element to the new element cache;
        // for an empty cache the loop does nothing.
        Iterator iter = m_elements.values().iterator();
        while (iter.hasNext())
        {
            Element e = (Element) iter.next();
            e.setCache(m_elementCache);
        }

        try
        {
            // Blobs are kept in their own storage inside the cache directory, apart from the
            // element content file.
            m_blobStorage = new FSStorage(cacheDirPath, CONTENT_DIR, "blobs", logName, false);
        }
        catch (StorageException ex)
        {
            throw new PersistentCacheException(ex.toString());
        }
        
        // Marked open only after every step above has succeeded.
        m_open = true;
    }

    /**
     * Get root cache directory.
     * @return null if persistent cache is not being used
     */
    public File getCacheRootDirectory()
    {
        return m_cacheRootDir;
    }

    /**
     * Initialize the state of a cache that has no persistent store.
     */
    private void initNonPersistent()
    {
        m_elements = new HashMap();
        m_directories = new HashMap();
        m_logicalMap = new LogicalStorageNameMapper();
        m_info = new HashMap();

        m_cacheListFile = null;
        m_cacheInfoFile = null;

        m_open = true;
    }

    /**
     * Change the number of attributes this cache is allowed to hold.
     * @param numAtts if null this method does nothing.
     */
    public synchronized void adjustSize(Integer numAtts)
    {
        // A null size or a missing element cache leaves everything unchanged.
        if (m_elementCache != null && numAtts != null)
        {
            m_elementCache.adjustSize(numAtts);
        }
    }

    /**
     * Read the attribute cache file.
     */
    private void readCacheContentFile() throws PersistentCacheException
    {
        try
        {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(m_cacheContentFile));
            ObjectInputStream os = new ObjectInputStream(in);
            // The layout must match the array the updater thread writes: [0] elements, [1]
            // directories, [2] name mapper.
            Object objects[] = (Object[]) os.readObject();
            m_elements = (HashMap) objects[0];
            m_directories = (HashMap) objects[1];
            m_logicalMap = (LogicalStorageNameMapper) objects[2];
	        in.close();
        }
        catch (ClassNotFoundException ex)
        {
            // Something is corrupt
            throw new Error(ex.toString());
        }
        catch (IOException ex)
        {
            throw new PersistentCacheException(ex.toString());
        }
    }

    /**
     * Read the cache directory listing file.
     * This is the old cache format.
     */
    private void readCacheListFile()
    {
        try
        {
	        BufferedInputStream in = new BufferedInputStream(new FileInputStream(m_cacheListFile));
            ObjectInputStream os = new ObjectInputStream(in);
            // Old format: two maps written one after the other. An I/O error leaves the fields
            // unchanged.
            m_elements = (HashMap) os.readObject();
            m_directories = (HashMap) os.readObject();
	        in.close();
        }
        catch (ClassNotFoundException ex)
        {
            // Something is corrupt
            throw new Error(ex.toString());
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Read the cache info file, if it exists.
     */
    private void readCacheInfoFile()
    {
        try
        {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(m_cacheInfoFile));
            ObjectInputStream os = new ObjectInputStream(in);
            m_info = (HashMap) os.readObject();
            in.close();
        }
        catch (ClassNotFoundException ex)
        {
            // Something is corrupt
            throw new Error(ex.toString());
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Throw CacheClosedException if cache has been closed.
     */
    private void validateOpen() throws CacheClosedException
    {
        if (!m_open)
        {
            throw new CacheClosedException("The cache is closed.");
        }
    }

    /**
     * Retrieve a view of the cache that can be only be used to read the contents
     * of the cache as of the current version.
     * @return IConfigCacheView
     */
    public IConfigCacheView getCacheView() throws CacheClosedException
    {
        validateOpen();
        return this;
    }

    /**
     * Make these elements the current version of the elements in the cache.
     */
    public IBasicElement[] setElements(IElement[] elements)
        throws CacheClosedException, PersistentCacheException, VersionOutofSyncException
    {
        validateOpen();

        Thread currentThread = Thread.currentThread();
        // The update section is entered before this monitor is taken, the same order as the other
        // mutators, and is always left in the finally below.
        startUpdateInternal(currentThread);
        try
        {
            synchronized(this)
            {
                // The element cache batch brackets all elements. If one throws, saveBatch gets
                // false, and earlier elements of the array are already in m_elements.
                createBatch();
                boolean completed = false;
                IBasicElement[] result = new IBasicElement[elements.length];
                try
                {
                    for (int i=0; i < elements.length; i++)
                    {
                        // Any old blob of an MF_FILE element is deleted before the element is
                        // replaced. result[i] is null where the element was stale or did not
                        // match.
                        deleteObsoleteBlob(elements[i]);
                        result[i] = setElementInternal((IDirElement)elements[i]);
                    }
                    completed = true;
                    return result;
                }
                finally
                {
                    saveBatch(completed);
                }
            }
        }
        finally
        {
            finishUpdateInternal(currentThread);
        }
    }

    /**
     * Maps the logicalName to the Storage name and sets the element to the new
     * value.  This allows the logical name to be specified by the administration
     * tools.
     *
     * See setElement for details.
     * @see IConfigCache#setElementByLogicalName
     */
    public IBasicElement setElementByLogicalName(String logicalName, IBasicElement newElement)
        throws CacheClosedException, PersistentCacheException, VersionOutofSyncException
    {
        validateOpen();

        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        IBasicElement result;
        try
        {
            synchronized(this)
            {
                // The mapping is set first and stays in place even when the element is then ignored or
                // setElementInternal throws.
                m_logicalMap.set(logicalName, newElement.getIdentity().getName());
                if (newElement instanceof IDeltaDirElement)
                {
                    result = setElementInternal((IDeltaDirElement)newElement);
                }
                else
                {
                    result = setElementInternal((IDirElement)newElement);
                }
            }
        }
        finally
        {
            finishUpdateInternal(currentThread);
        }
        return result;
    }

    /**
     * Maps the logical name to the element's entity name, stores the element, then writes the blob
     * bytes under that entity name.
     */
    public void setBlobByLogicalName(String blobLogicalName, IBlob blob) throws CacheClosedException, PersistentCacheException, VersionOutofSyncException
    {
        validateOpen();

        IDirElement el = blob.getElement();
        String entityName = el.getIdentity().getName();

        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        try
        {
            synchronized(this)
            {
                m_logicalMap.set(blobLogicalName, entityName);
                setElementInternal(el);
                try
                {
                    EntityName iname = new EntityName(entityName);
                    m_blobStorage.setBlob(iname, blob.getBlobBytes());
                }
                catch (StorageException ex)
                {
                    throw new PersistentCacheException(ex.toString());
                }
                catch (ConfigException ex)
                {
                    throw new PersistentCacheException(ex.toString());
                }
            }
        }
        finally
        {
            finishUpdateInternal(currentThread);
        }
    }


    /**
     * Return the mapping from entity names to logical names.
     * The result must not be modified by the caller.
     * @return a HashMap whose suitable for using as a "final constant"
     */
    public HashMap getStorageToLogicalMap()
    {
        return m_logicalMap.getStorageToLogicalMap();
    }

    /**
     * This is used to update the name map when the repository was updated
     *
     * Update is atomic as far as the users of the cache are concerned.
     *
     * @param correctionMap is the map of additions and deletions that need to
     * be performed to create a consistent set of mappings.
     */
    public void applyCorrections(HashMap correctionMap)
        throws CacheClosedException, PersistentCacheException
    {
        validateOpen();
        // A null or empty map returns without entering an update section.
        if (correctionMap != null && correctionMap.size() > 0)
        {
            Thread currentThread = Thread.currentThread();
            startUpdateInternal(currentThread);
            synchronized(this)
            {
                m_logicalMap.applyCorrections(correctionMap);
                m_cacheContentIsDirty = true;
            }
            finishUpdateInternal(currentThread);
        }
    }

    /**
     * Translate a storage name into a logical name.
     *
     * @param storageName the name used in persistent storage
     * @return logical name this name to be presented to the users
     */
    public String storageToLogical(String storageName)
    {
        return m_logicalMap.storageToLogical(storageName);
    }

    /**
     * Make this element the current version of the element in the cache.
     */
    public IBasicElement setElement(IBasicElement newElement)
        throws CacheClosedException, PersistentCacheException, VersionOutofSyncException
    {
        validateOpen();

        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        IBasicElement result;
        try
        {
            synchronized(this)
            {
                // The old blob is deleted before the element is checked, even when the element turns
                // out to be stale.
                deleteObsoleteBlob(newElement);
                if (newElement instanceof IDeltaDirElement)
                {
                    result = setElementInternal((IDeltaDirElement)newElement);
                }
                else
                {
                    result = setElementInternal((IDirElement)newElement);
                }
            }
        }
        finally
        {
            finishUpdateInternal(currentThread);
        }
        return result;
    }

    /**
     * @param obsoleteElement the element or delta element whose identity indicates the blob to be deleted
     */
    private void deleteObsoleteBlob(IBasicElement obsoleteElement)
        throws PersistentCacheException
    {
        // If the obsolete element is a file element, then any
        // old BLOB file must be deleted.  The BLOB resides in a parallel directory
        // in the blob storage.
        IElementIdentity identity = obsoleteElement.getIdentity();
        // Only MF_FILE elements have blobs, and only a persistent cache has blob storage.
        if (m_isPersistentCache && identity.getType().equals("MF_FILE"))
        {
            try
            {
                m_blobStorage.deleteBlob(new EntityName(identity.getName()));
            }
            catch (ParentDirDoesNotExistException ex)
            {
                // ignore
            }
            catch (StorageException ex)
            {
                throw new PersistentCacheException(ex.toString());
            }
            catch (ConfigException ex)
            {
                // should never happen
                throw new PersistentCacheException(ex.toString());
            }
        }
    }

    /**
     * Check if the supplied element is newer than any known element or give an error.
     * It is assumed the caller has synchronized access to the cache.
     */
    private IBasicElement setElementInternal(IDirElement newElement)
        throws CacheClosedException, PersistentCacheException
    {
        IElementIdentity newIdentity = null;
        long newVersion = -1;

        newIdentity = newElement.getIdentity();
        String name = newIdentity.getName();
        newVersion = newIdentity.getVersion();

        IElement oldElement = (IElement) m_elements.get(name);
        IElementIdentity oldIdentity = null;
        long oldVersion = -1;

        if (oldElement != null)
        {
            oldIdentity = oldElement.getIdentity();
            oldVersion = oldIdentity.getVersion();
        }

        DeltaElement deltaElement = null;

        // A deleted element is never stored, which keeps the class invariant. A delete for an
        // unknown element or a different entity is ignored and returns null.
        if (newElement.isDeleted())
        {
            if (oldElement == null)
            {
                return null;
            }

            // The old element's identity and the given identity must match.
            if (!oldIdentity.equalEntity(newIdentity))
            {
                return null;
            }

            deleteElementInternal(name);
        }
        else
        {
            if (oldElement != null)
            {
                // Stale and repeated versions are ignored: with version 5 cached, versions 5 and
                // below return null and change nothing.
                if (newVersion <= oldVersion)
                {
                    return null;
                }

                if (m_elementCache != null)
                {
                    // The delta is computed only with an element cache and is then returned
                    // instead of the full element.
                    deltaElement = ((Element)oldElement).createDelta((Element)newElement);
                }
            }

            ((Element)newElement).setReadOnly(true);
            // Marked read-only before it is shared through m_elements.
            m_elements.put(name, newElement);
            if (m_elementCache != null)
            {
                ((Element)newElement).cacheMe(m_elementCache);
                // Dirty is set only with an element cache, which a persistent cache always has
                // while open.
                m_cacheContentIsDirty = true;
            }
        }

        if (deltaElement != null)
        {
            return deltaElement;
        }

        return newElement;
    }

    /**
     * Apply the supplied delta to the cached element or give an error.
     * It is assumed the caller has synchronized access to the cache.
     */
    private IDeltaDirElement setElementInternal(IDeltaDirElement newElement)
        throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        IElementIdentity newIdentity = newElement.getIdentity();
        String name = newIdentity.getName();

        IDirElement oldElement = (IDirElement) m_elements.get(name);

        // A delta needs a cached base element; callers must supply the full element when this
        // throws.
        if (oldElement == null)
        {
            // Delta could not be applied. We need a complete copy of the element to replace the
            // unknown element.
            throw new VersionOutofSyncException("Element '" + name + "' is not in the cache.");
        }

        IElementIdentity oldIdentity = oldElement.getIdentity();

        // The old element's identity and the given identity must match.
        if (!oldIdentity.equalEntity(newIdentity))
        {
            throw new VersionOutofSyncException("Element " + newIdentity + " is not in the cache.");
        }

        Element clone = null;
        try
        {
            // The delta is applied to a writable clone, so if doApplyDelta throws, the cached
            // element is left unchanged.
            clone = (Element) ((Element) oldElement).createWritableClone();
            clone.doApplyDelta(newElement);
            clone.setReadOnly(true);
            m_elements.put(name, clone);
            if (m_elementCache != null)
            {
                clone.cacheMe(m_elementCache);
                m_cacheContentIsDirty = true;
            }
        }
        catch (VersionMisMatchException ex)
        {
            // A delta flagged as old is ignored and returns null. Any other mismatch means the
            // cached element cannot take this delta.
            if (ex.isOldDelta())
            {
                return null;
            }

            // Delta could not be applied. We need a complete copy of the element to replace the
            // obsolete element.
            throw new VersionOutofSyncException("Element " + oldElement.getIdentity()
                + " is obsolete."
                + " The current version of the element is " + newIdentity);
        }

        return newElement;
    }

    /**
     * Add the given directory to those watched in the cache.
     * Add this directory even if there are no actual subdirectories yet.
     */
    public void setInterestInDir(String name) throws CacheClosedException, PersistentCacheException
    {
        validateOpen();
        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        synchronized(this)
        {
            // Key and value are both the name; getInterestInDir tests only for presence.
            m_directories.put(name, name);
            m_cacheContentIsDirty = true;
        }
        finishUpdateInternal(currentThread);
    }

    /**
     * Returns true if the directory content is empty in the cache.  That is
     * no configuration objects of any type are cached.
     */
    public synchronized boolean isEmpty()
    {
        // True only when there are neither elements nor watched directories.
        return m_elements.size() == 0 && m_directories.size() == 0;
    }

    // Delete an element.
    public void deleteElement(String name)
        throws CacheClosedException, PersistentCacheException
    {
        validateOpen();
        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        synchronized(this)
        {
            deleteElementInternal(name);
        }
        finishUpdateInternal(currentThread);
    }

    // Delete multiple elements.
    public void deleteElements(String[] names)
        throws CacheClosedException, PersistentCacheException
    {
        validateOpen();
        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        synchronized(this)
        {
            for (int i = 0; i < names.length; i++)
            {
                deleteElementInternal(names[i]);
            }
        }
        finishUpdateInternal(currentThread);
    }

    /**
     * The caller holds this monitor and an update section. Removes the element, its logical name
     * mapping and its cached attributes.
     */
    private void deleteElementInternal(String name)
        throws CacheClosedException, PersistentCacheException
    {
        m_elements.remove(name);
        m_logicalMap.deleteByStorageName(name);
        if (m_elementCache != null)
        {
            m_elementCache.removeAttributes(name);
            m_cacheContentIsDirty = true;
        }
    }

    /**
     * Notify cache it is being closed, so close other objects and streams.
     *
     * This waits until the content updater thread has finished persisting the cache.
     */
    public void close() throws PersistentCacheException
    {
        if (m_isPersistentCache)
        {
            // Waited for outside synchronized(this): the updater thread takes this monitor to copy
            // the content while holding m_updaterLock, so waiting inside it would never end.
            m_updaterLock.waitUntilUnlocked();
        }

        synchronized(this)
        {
            // Allow idempotent close.
            if (!m_open)
            {
                return;
            }

            m_open = false;
            m_elementCache = null;
            if (m_isPersistentCache)
            {
                m_cacheLockFile.unlock();
            }
        }
    }

    /**
     * The caller must hold a lock on m_cacheUpdateLockFile.
     */
    private void persistCacheContentFile(Object[] objects)
        throws PersistentCacheException
    {
        long startTime = System.currentTimeMillis();
        try
        {
            FileOutputStream outFile = new FileOutputStream(m_cacheContentFile);
            BufferedOutputStream bout = new BufferedOutputStream(outFile);
            ObjectOutputStream out = new ObjectOutputStream(bout);
	        out.writeObject(objects);
            out.flush();
            // The flush moves buffered bytes into the file stream, and the sync then forces them
            // to the device. Only after this does the updater thread delete the update lock file.
            outFile.getFD().sync();
	        outFile.close();
        }
        catch (IOException ex)
        {
            throw new PersistentCacheException(ex.toString());
        }
    }

    /**
     * Synchronized on this; setDSBackupVersion calls it while already holding this monitor.
     */
    private synchronized void persistCacheInfoFile()
        throws PersistentCacheException
    {
        try
        {
            FileOutputStream outFile = new FileOutputStream(m_cacheInfoFile);
            BufferedOutputStream bout = new BufferedOutputStream(outFile);
            ObjectOutputStream out = new ObjectOutputStream(bout);
	        out.writeObject(m_info);
            out.flush();
            outFile.getFD().sync();
	        outFile.close();
        }
        catch (IOException ex)
        {
            throw new PersistentCacheException(ex.toString());
        }
    }

    // return the cached element
    public synchronized IElement getElementByLogicalName(String logicalName)
        throws CacheClosedException
    {
        String storageName = m_logicalMap.logicalToStorage(logicalName);
        if (storageName == null)
        {
            return null;
        }
        return getElement(storageName);
    }

    /**
     * Returns null when the logical name is unmapped, the element is not cached, the blob has no
     * bytes, or its parent directory is absent. A storage error shuts the container down, and null
     * is returned.
     */
    public IBlob getBlobByLogicalName(String blobLogicalName) throws CacheClosedException
    {
        validateOpen();

        IElement el = getElementByLogicalName(blobLogicalName);
        if (el == null)
        {
            return null;
        }
        String entityName = el.getIdentity().getName();
        IBlob blob = null;
        try
        {
            EntityName iname = new EntityName(entityName);
            byte[] bytes = m_blobStorage.getBlob(iname);
            if (bytes == null)
            {
                return null;
            }

            blob = new Blob((IDirElement)el, bytes);
        }
        catch (ParentDirDoesNotExistException ex)
        {
            // if there's no parent and no blob, then this means that the blob file
            // is not currently in the cache
            return null;
        }
        catch (ConfigException ex)
        {
            throw new Error(ex.toString());
        }
        catch (StorageException ex)
        {
            storageError(ex.toString());
        }

        return blob;
    }


    // return the cached element
    public synchronized IElement getElement(String name) throws CacheClosedException
    {
        validateOpen();
        return (IElement) m_elements.get(name);
    }

    public synchronized boolean getInterestInDir(String dir) throws CacheClosedException
    {
        validateOpen();
        return m_directories.get(dir) != null;
    }

    /**
     * Precondition: name must be cached; the result of get is used without a null check.
     */
    public synchronized IElementIdentity getElementIdentity(String name)
        throws CacheClosedException
    {
        validateOpen();
        IDirElement element = (IDirElement) m_elements.get(name);
        return element.getIdentity();
    }

    /**
     * This returns the cached elements.
     * This may include elements of other container types.
     * If you do not want this then it is your responsibility to remove all but the
     * ones you do want.
     */
    public synchronized IElement[] getAllElements() throws CacheClosedException
    {
        validateOpen();
        Iterator itor = m_elements.values().iterator();
        IElement[] result = new IElement[m_elements.size()];
        int i = 0;
        while (itor.hasNext())
        {
            IElement element = (IElement) itor.next();
            result[i++] = element;
        }
        return result;
    }

    /**
     * This creates a list of existing elements that are the children of the 
     * parent specified.
     * This may include elements of other container types.
     * If you do not want this then it is your responsibility to remove all but the
     * ones you do want.
     */
    public synchronized IElement[] getAllElements(String logicalName) throws CacheClosedException
    {
        validateOpen();
        // Returns null, not an empty array, when logicalName is not a valid entity name.
        EntityName parent = null;
        try
        {
            parent = new EntityName(logicalName);
        }
        catch (ConfigException e)
        {
            return null;
        }

        Iterator itor = m_elements.values().iterator();
        ArrayList elements = new ArrayList();
        while (itor.hasNext())
        {
            IElement element = (IElement) itor.next();

            EntityName po = null;
            try
            {
                po = new EntityName(element.getIdentity().getName());
            }
            catch (ConfigException e)
            {
                // should be valid
                throw new Error(e.toString());
            }
            // Every cached element is tested, so the scan is linear in cache size.
            if (parent.isParent(po))
            {
                elements.add(element);
            }
        }
        IElement[] rVal = new IElement[elements.size()];
        for(int i = 0; i < elements.size(); i++)
        {
            rVal[i] = (IElement)elements.get(i);
        }
        return rVal;
    }


    /**
     * This creates an array of the identities for all the cached elements.
     * This may include elements of other container types.
     * If you do not want this then it is your responsibility to remove all but the
     * ones you do want.
     */
    public synchronized IElementIdentity[] getAllIdentities() throws CacheClosedException
    {
        validateOpen();
        // getAllElements is also synchronized on this; the monitor is reentrant.
        IElement[] all = getAllElements();
        IElementIdentity[] result = new IElementIdentity[all.length];
        for(int i = 0; i < all.length; i++)
        {
            result[i] = all[i].getIdentity();
        }
        return result;
    }

    public synchronized String[] getAllInterestDirs() throws CacheClosedException
    {
        validateOpen();
        Object[] keyObjs = m_directories.keySet().toArray();
        String[] keys = new String[keyObjs.length];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = (String)keyObjs[i];
        }
        return keys;
    }

    /**
     * Set configuration cache store version number.
     */
    public void setDSBackupVersion(Long version)
        throws PersistentCacheException
    {
        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        try
        {
            synchronized(this)
            {
                // The info file is rewritten only when the version changes; the first call always writes.
                Long oldVersion = getDSBackupVersion();
                if (oldVersion == null || !oldVersion.equals(version))
                {
                    m_info.put(DS_BACKUP_VERSION_ATT, version);
                    // A non-persistent cache keeps the version in memory only.
                    if (m_isPersistentCache)
                    {
                        persistCacheInfoFile();
                    }
                }
            }
        }
        finally
        {
            finishUpdateInternal(currentThread);
        }
    }

    /**
     * Return the config cache store version number.
     */
    public synchronized Long getDSBackupVersion()
    {
        return (Long) m_info.get(DS_BACKUP_VERSION_ATT);
    }

    /**
     * Rename the specified logical name.
     * This will update the cache object mapping for this logical name to refer to the
     * newly created storage name.
     *
     * @param logicalName the name used by administrative tools
     * @param storageName the name used by storage subsystems
     * @return an array of the storage names that need to be deleted from the persistent storage.
     */
    public String[] rename(String logicalName, String storageName)
        throws CacheClosedException, PersistentCacheException
    {
        String[] storageNamesToDelete;
        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
        try
        {
            Object r = null;
            synchronized (this)
            {
                storageNamesToDelete =
                    m_logicalMap.rename(logicalName, storageName);
                m_cacheContentIsDirty = true;
            }

        }
        finally
        {
            finishUpdateInternal(currentThread);
        }
        return storageNamesToDelete;
    }

    /**
     * Start a critical code section that will add to the cache.
     * This must be matched by a call to finishUpdate.
     */
    public void startUpdate() throws PersistentCacheException
    {
        Thread currentThread = Thread.currentThread();
        startUpdateInternal(currentThread);
    }

    /**
     * Finish a critical code section that will add to the cache.
     * This must be called in a finally block for the matching startUpdate.
     */
    public void finishUpdate() throws PersistentCacheException
    {
        Thread currentThread = Thread.currentThread();
        finishUpdateInternal(currentThread);
    }

    /**
     * Start a critical code section that will add to the persistent cache.
     *
     * Warning!  This method must be matched by a call to finishUpdate.
     */
    private void startUpdateInternal(Thread currentThread) throws PersistentCacheException
    {
        if (!m_isPersistentCache)
        {
            return;
        }

        synchronized(m_cacheUpdateLockFile)
        {
            // m_updaters is a set, so a thread that starts twice is counted once and its first
            // finish removes it. Nested sections on one thread end at the first finishUpdate.
            m_updaters.add(currentThread);

            // Notify the content file flusher.
            m_cacheUpdateLockFile.notify();

            // Mark the directory for update.
            try
            {
                // Only the first updater of a batch creates the file, and not while an updater
                // thread is pending, because that thread deletes the existing file when it is
                // done.
                if (m_updaters.size() == 1 && m_asyncContentUpdater == null)
                {
                    // This will only occur once per batch.
                    m_cacheUpdateLockFile.createNewFile();
                }
            }
            catch (IOException ex)
            {
                throw new PersistentCacheException("Failed to create update lock: " +
                    ex.getMessage());
            }
        }
    }

    /**
     * Finish a critical code section that will add to the persistent cache.
     *
     * Warning!  This method must be matched with a call to startUpdate.
     */
    private void finishUpdateInternal(Thread currentThread) throws PersistentCacheException
    {
        if (!m_isPersistentCache)
        {
            return;
        }

        synchronized(m_cacheUpdateLockFile)
        {
            m_updaters.remove(currentThread);

            // Work is finalised only when the last updating thread leaves, so content is written
            // once per burst of updates rather than once per update.
            if (m_updaters.size() == 0)
            {
                if (m_cacheContentIsDirty && m_asyncContentUpdater == null)
                {
                   m_asyncContentUpdater = new AsyncContentUpdater(this);

                   m_asyncContentUpdater.start();
                }

                // With no pending updater thread nothing else would delete the file, and a
                // leftover file makes the next start report a corrupt cache.
                if (m_asyncContentUpdater == null)
                {
                    // In the case the content is not dirty then the content updater
                    // is not started.  Therefore the lock file must be cleared.
                    m_cacheUpdateLockFile.delete();
                }
            }
        }
    }



    /**
     * This Thread rewrites m_cacheContentFile when the cache is set to persistent mode.
     */
    private static final class AsyncContentUpdater extends Thread
    {
        private final ConfigCache owner;

        private AsyncContentUpdater(ConfigCache owner)
        {
            super("Cache Content Updater");
            this.owner = owner;
        }

        public void run()
        {
            // The whole run holds this monitor except inside wait. Once the idle loop ends, no
            // thread can get past startUpdateInternal until the content is written and the update
            // lock file deleted. Every mutator here enters startUpdateInternal first, so the
            // snapshot and the dirty reset below cannot miss a change.
            synchronized (owner.m_cacheUpdateLockFile)
            {
                // Hold the 'updater' lock while the content is being persisted.
                owner.m_updaterLock.lock();

                // Each wait releases the monitor. startUpdateInternal calls notify after
                // registering its thread, which wakes this loop early; the non-empty m_updaters
                // then restarts the count. With no activity the write happens after about 10 x 100
                // ms = 1 second.
                int dirUpdateLoopsToWaitFor = 10;

                // Wait until there have been no updaters for 10 consecutive
                // 100 ms intervals before persisting the content.
                while (dirUpdateLoopsToWaitFor > 0)
                {
                    try
                    {
                        owner.m_cacheUpdateLockFile.wait(100);
                    }
                    catch (InterruptedException ex) {}

                    if (owner.m_updaters.size() == 0)
                    {
                        dirUpdateLoopsToWaitFor--;
                    }
                    else
                    {
                        dirUpdateLoopsToWaitFor = 10;
                    }
                }

                Iterator it = null;
                HashMap directories = null;
                LogicalStorageNameMapper mapper = null;

                // The cache content must be locked before copying it.
                synchronized(owner)
                {
                    // Make a copy of the primary arrays.
                    it = ((HashMap) owner.m_elements.clone()).entrySet().iterator();
                    // Shallow copies taken together under the cache monitor give a consistent set;
                    // the elements copy is iterated after the monitor is released.
                    directories = (HashMap) owner.m_directories.clone();
                    mapper = (LogicalStorageNameMapper) owner.m_logicalMap.clone();
                }

                // Copy the elements so that the attributes will not be written out to file.
                HashMap elements = new HashMap();
                // The flag is set on clones, so the elements in m_elements that callers read are
                // left as they were.
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    Element e = (Element) ((Element) entry.getValue()).createClone();
                    e.dontWriteAttributes(true);
                    elements.put(entry.getKey(), e);
                }
                // The order elements, directories, mapper must match indexes 0, 1 and 2 in
                // readCacheContentFile.
                Object[] objects = new Object[] { elements, directories, mapper };

                // Cleared while no updater can run, so any later change sets it again and is
                // picked up by a new updater thread.
                owner.m_cacheContentIsDirty = false;

                try
                {
                    owner.persistCacheContentFile(objects);
                }
                catch (PersistentCacheException ex)
                {
                    owner.storageError(ex.toString());
                }

                // Cleared so the next finishUpdateInternal that finds dirty content starts a fresh
                // thread, and so startUpdateInternal creates the update lock file again.
                owner.m_asyncContentUpdater = null;

                // The update lock file is removed only after the content is on disk. If the
                // process dies first, the file remains and the next constructor refuses the cache.
                // m_updaterLock is released after this, which lets close proceed.
                owner.m_cacheUpdateLockFile.delete();

                // Cleanup the locks
                owner.m_updaterLock.unlock();
            }
        }
    }

    /**
     * Create the cache batch boundary.
     */
    private void createBatch()
    {
        // Batches exist only with an element cache; otherwise this does nothing.
        if (m_elementCache == null)
        {
            return;
        }
        m_elementCache.createBatch();
    }

    /**
     * Save the cache batch boundary.
     * @param completed true only if success
     */
    private void saveBatch(boolean completed)
    {
        if (m_elementCache == null)
        {
            return;
        }
        m_elementCache.saveBatch(completed);
    }

    /**
     * Handle a storage error.
     * @param msg the error message describing the problem
     */
    private void storageError(String msg)
    {
        // Logs the error and the recovery hint, then shuts the container down; callers carry on
        // after this returns.
        m_container.logMessage(null, msg, 1);
        String recoveryMsg =
            "If the persistent cache appears to be corrupt then the problem can be " +
            "fixed by deleting the persistent cache directory.";
        m_container.logMessage(null, recoveryMsg, 3);

        m_container.internalShutdown(7);
    }
}
