/*
 * Keeps a container's configuration elements, directories of interest and logical-to-storage name
 * mapping in memory. When built with a cache directory, it also mirrors them to disk together with
 * archived blob files. Each mutating public method brackets its work with startUpdateInternal and
 * finishUpdateInternal: these create an update lock file and, once the last updater leaves with
 * dirty content, start an AsyncContentUpdater thread that serializes a snapshot and then deletes
 * that lock file. Finding the update lock file at start-up marks the cache as corrupt. Blobs are
 * staged in FSStorage, then archived or expanded under names built from name, timestamp and
 * version, with sizes reported to a size manager. A ReentrantReadWriteLock guards the in-memory
 * maps.
 */
package com.bradetec.mf.framework.agent.cache.impl;

import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.LogicalStorageNameMapper;
import com.bradetec.mf.common.config.NameMapperPathException;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.CacheException;
import com.bradetec.mf.framework.agent.cache.CacheIsLocked;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.LatestVersionMissingException;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as both the writable cache and its own read view; getCacheView hands out this same
 * instance, so the view always reflects later updates rather than a snapshot.
 */
public final class ConfigCache implements IConfigCache, IConfigCacheView {
    /**
     * Suffix of Pack200-compressed zip entries; expandInCache strips it from the entry name and
     * unpacks such entries before writing them.
     */
    private static final String EXT_PACK = ".pack";

    private static final boolean DEBUG = false;
	
	/**
	 * Counter appended to temp file names by getTempFileName, so two temp copies of the same
	 * identity get different names, e.g. "..._0" and then "..._1".
	 */
	private int m_tempSuffix = 0;
    /**
     * Key in m_info under which setDSBackupVersion stores the backup version; m_info is what gets
     * written to the cache_info file.
     */
    private static final String DS_BACKUP_VERSION_ATT = "ds_backup_version";
    
    // names of cache elements on disk
    static final String CONTENT_DIR = "content";
    /**
     * File of an older two-object layout; if it is found while no cache_content file exists, the
     * constructor converts it into the current content and deletes it.
     */
    private static final String OLD_ELEMENTS_LIST = "list";
    /**
     * Holds one serialized Object[] of element map, directory map and logical map, written by
     * AsyncContentUpdater and read by readCacheContentFile.
     */
    private static final String CACHE_CONTENT = "cache_content";
    public static final String NATIVE_LIBRARIES_DIR = "/native_libraries";
    /**
     * File holding the serialized m_info map; it is read at construction and rewritten by
     * setDSBackupVersion when the value changes.
     */
    private static final String CACHE_INFO = "cache_info";
    public static final String CONFIG_CACHE = ".cache";
    /**
     * Name of the LockFile held for the whole life of a persistent cache; if another process holds
     * it, the constructor throws CacheIsLocked.
     */
    public static final String CACHE_LOCK_FILE = "cache.lock";
    /**
     * Name of the marker file that exists while an update or content write is in progress; finding
     * it at start-up means such work was interrupted.
     */
    public static final String UPDATE_LOCK_FILE = ".lock";

    // the elements in the cache, keyed by storage name; their attributes
    // may be held in an element cache
    private HashMap<String, IDirElement> m_elements;
    
    // m_directories contains the directories of interest; keys and values
    // are the directory names
    private HashMap<String, String> m_directories;
    
    /**
     * Extra persisted values keyed by name; only DS_BACKUP_VERSION_ATT is used. Each constructor
     * assigns it once, the persistent one from the cache_info file.
     */
    private final HashMap<String, Long> m_info;
    /**
     * Becomes false in close; methods that call validateOpen then throw CacheClosedException.
     */
    private boolean m_open;
    /**
     * Element attribute store; it is null in the in-memory cache and after close, and then
     * setElementInternal skips both attribute caching and delta calculation.
     */
    private ElementCache m_elementCache;
    
    /**
     * Maps logical paths to storage names; it is persisted as the third entry of the cache_content
     * array and cloned by AsyncContentUpdater for writing.
     */
    private LogicalStorageNameMapper m_logicalMap;
    
    // objects private to objects that store persistent content
    private final boolean m_isPersistentCache;
    /**
     * Threads currently inside an update, guarded by the m_cacheUpdateLockFile monitor; it is null
     * in the in-memory cache, where update tracking is skipped.
     */
    private final HashSet<Thread> m_updaters;              // one or more threads updating the cache

    /**
     * Root of the persistent cache; it is null for the in-memory cache, which makes
     * getNativeLibDirectory return null.
     */
    private final File m_cacheRootDir;
    private final File m_cacheListFile;
    private final File m_cacheContentFile;
    private final File m_cacheInfoFile;
    private final LockFile m_cacheLockFile;

    /**
     * Staging store under the "content" directory; incoming blob bytes are appended here, then
     * archived or expanded, and the staged blob is deleted afterwards.
     */
    private final FSStorage m_blobStorage;
    
    // m_cacheUpdateLockFile exists while (1) a cache transaction is present
    //                                    (2) the AsyncContentUpdater thread is running
    private final File m_cacheUpdateLockFile;
    
    /**
     * Set whenever in-memory content changes. finishUpdateInternal starts a content write only
     * when it is true; the writer clears it before writing and sets it again if the write fails.
     */
    private boolean m_cacheContentIsDirty;
    /**
     * Non-null while a content write thread is pending or running; meanwhile finishUpdateInternal
     * leaves the update lock file and m_updaterLock for that thread to release.
     */
    private AsyncContentUpdater m_asyncContentUpdater;
    /**
     * Message of the last failed content write; the next finishUpdateInternal throws it as a
     * PersistentCacheException and clears it, so it is reported once.
     */
    private String m_storageError;
    /**
     * Locked by every startUpdateInternal; unlocked either by finishUpdateInternal when the cache
     * becomes idle with clean content, or by AsyncContentUpdater after writing. close waits on it.
     */
    private final Lock m_updaterLock;
    /**
     * Held while ObsoleteArchiveRemover prunes archives; close waits for it to be released before
     * shutting down.
     */
    private final Lock m_archiveCleanerLock;
    
    /**
     * Tracks the sizes of cache files against maxCacheSize: makeRoom is asked before a file is
     * added, addFile records it, addRoom precedes a delete, and markInUse flags an archive being
     * used.
     */
    private final BlobStorageSizeManager m_sizeManager;
    
    // This lock locks this instance of the cache
    private final ReadWriteLock m_cacheLock = new ReentrantReadWriteLock();

    /**
     * In-memory form: there are no files, file locks, element cache or size manager, so
     * startUpdateInternal and finishUpdateInternal return at once and nothing is persisted.
     */
    public ConfigCache() {
        m_isPersistentCache = false;
        m_updaters = null;

        m_elements = new HashMap<>();
        m_directories = new HashMap<>();
        m_logicalMap = new LogicalStorageNameMapper();
        m_info = new HashMap<>();
        
        // root and list
        m_cacheRootDir = null;
        m_cacheListFile = null;
        m_cacheContentFile = null;
        m_cacheInfoFile = null;
        m_cacheLockFile = null;
        m_cacheUpdateLockFile = null;
        
        m_open = true;

        m_archiveCleanerLock = null;
        m_updaterLock = null;
        m_sizeManager = null;
        m_blobStorage = null;
    }
    
    /**
     * Constructor of persistent cache object.
     * 
     * @param cacheDirPath The absolute path of the cache's top level directory.
     * @param password The password for encrypting the cache.
     * @throws PersistentCacheException If the cache becomes corrupt (the container and service containers must be restarted).
     */
    public ConfigCache(String cacheDirPath, String password) throws PersistentCacheException {
        // Delegates with maxCacheSize 0 and no reset.
        this(cacheDirPath, password, 0, false);
    }
    
    /**
     * Constructor of persistent cache object.
     * 
     * @param cacheDirPath The absolute path of the cache's top level directory.
     * @param password The password for encrypting the cache.
     * @param reset Delete old cache and start a new one.
     * @throws PersistentCacheException If the cache becomes corrupt (the container and service containers must be restarted).
     */
    public ConfigCache(String cacheDirPath, String password, boolean reset) throws PersistentCacheException {
        // Delegates with maxCacheSize 0, passing reset through.
        this(cacheDirPath, password, 0, reset);
    }
    
    /**
     * Constructor of persistent cache object.
     * 
     * @param cacheDirPath The absolute path of the cache's top level directory.
     * @param password The password for encrypting the cache.
     * @param maxCacheSize The maximum size of the cache.
     * @throws PersistentCacheException If the cache becomes corrupt, (the container and service containers must be restarted).
     */
    public ConfigCache(String cacheDirPath, String password, long maxCacheSize) throws PersistentCacheException {
        // Delegates without reset, passing maxCacheSize to the size manager.
        this(cacheDirPath, password, maxCacheSize, false);
    }
    
    /**
     * Constructor of persistent cache object.
     * 
     * @param cacheDirPath The absolute path of the cache's top level directory.
     * @param password The password for encrypting the cache.
     * @param maxCacheSize The maximum size of the cache.
     * @param reset Delete old cache and start a new one.
     * @throws PersistentCacheException If the cache becomes corrupt, (the container and service containers must be restarted).
     */
    private ConfigCache(String cacheDirPath, String password, long maxCacheSize, 
    		boolean reset) throws PersistentCacheException {
        m_storageError = null;
        m_isPersistentCache = true;
        m_updaters = new HashSet<>();
        m_archiveCleanerLock = new Lock();

        m_updaterLock = new Lock();
        
        // access cache
        m_cacheRootDir = new File(cacheDirPath);
        
        // create cache if it doesn't exist
        if (!m_cacheRootDir.exists()) {
            // mkdir creates only the last path component, so a missing parent directory makes this
            // throw.
            if (!m_cacheRootDir.mkdir()) {
                throw new PersistentCacheException("Failed to create the persistent cache directory \"" +
                        getCanonicalPath(m_cacheRootDir) + "\".");
            }
        }

        // A reset first probes that no other process holds cache.lock, releasing it again at once.
        // It then deletes the whole directory tree and re-creates an empty root.
        if (reset) {
            LockFile resetLockFile = new LockFile(new File(m_cacheRootDir, CACHE_LOCK_FILE).getAbsolutePath());
            if (!resetLockFile.lock()) {
                throw new CacheIsLocked("Configuration cache is locked; the cache directory \"" + 
                    getCanonicalPath(m_cacheRootDir) + "\" is being used by another container " + 
                    "which must be shutdown before starting this container.");
            }
            resetLockFile.unlock();
            deleteCacheDir(m_cacheRootDir);
            
            // deleteCacheDir ignores individual delete failures, so a surviving root directory is
            // the only sign that something could not be removed.
            if (m_cacheRootDir.exists()) {
                throw new PersistentCacheException("Could not delete obsolete cache \"" +
                        getCanonicalPath(m_cacheRootDir) + "\"; delete it and restart the container");
            }
            
            if (!m_cacheRootDir.mkdir()) {
                throw new PersistentCacheException("Failed to re-create the persistent cache directory \"" +
                        getCanonicalPath(m_cacheRootDir) + "\".");
            }
        }
        
        // verify the cache available
        if (!m_cacheRootDir.canWrite()) {
            throw new PersistentCacheException("No write permission in directory \"" +
                    getCanonicalPath(m_cacheRootDir) + "\".");
        }
        
        // check lock files
        m_cacheUpdateLockFile = new File(m_cacheRootDir, UPDATE_LOCK_FILE);
        // The update lock file is only tested for existence, while cache.lock is a LockFile
        // acquired here and held until close.
        File cacheLockFile = new File(m_cacheRootDir, CACHE_LOCK_FILE);
        // The cache lock is taken before the corruption check and released again if corruption is
        // found, so a failed start leaves no lock behind.
        m_cacheLockFile = new LockFile(cacheLockFile.getAbsolutePath());
        
        // make sure cache is not locked
        if (!m_cacheLockFile.lock()) {
            throw new CacheIsLocked("Configuration cache is locked; the cache directory \"" + 
                getCanonicalPath(m_cacheRootDir) + "\" is being used by another container " + 
                "which must be shutdown before starting this container.");
        }
        
        // make sure cache is not corrupt
        if (m_cacheUpdateLockFile.exists()) {
            // An existing update lock file means a previous process stopped during an update or
            // content write, so the on-disk content cannot be relied on; the directory must be
            // removed first.
            m_cacheLockFile.unlock();
                
            throw new PersistentCacheException("Configuration cache is corrupt; the cache directory \"" +
                    getCanonicalPath(m_cacheRootDir) + "\" must be removed before restarting this container");
        }
        
        // read the cache info
        m_cacheInfoFile = new File(m_cacheRootDir, CACHE_INFO);
        // A missing or unreadable cache_info file gives an empty map; only a class that cannot be
        // resolved makes the read throw Error.
        m_info = readCacheInfoFile();
        
        // read the cache content
        m_cacheListFile = new File(m_cacheRootDir, OLD_ELEMENTS_LIST);
        m_cacheContentFile = new File(m_cacheRootDir, CACHE_CONTENT);
        
        // There are three start-up cases. If cache_content exists, it is loaded. If only the old
        // list file exists, it is converted. If neither exists, empty maps are used.
        if (m_cacheContentFile.exists()) {
            readCacheContentFile();
        } else {
            m_logicalMap = new LogicalStorageNameMapper();
            
            if (m_cacheListFile.exists()) {
                // The conversion runs as an update, so the update lock file exists while the old
                // list is read. Setting the dirty flag makes finishUpdateInternal start a
                // background write of a new cache_content file.
                startUpdateInternal(Thread.currentThread());
                
                // convert the old cache to the new cache
                readCacheListFile();
                
                m_cacheContentIsDirty = true;
                m_cacheListFile.delete();
                
                finishUpdateInternal(Thread.currentThread());
            } else {
                m_elements = new HashMap<>();
                m_directories = new HashMap<>();
            }
        }
        
        // use the new element cache
        m_elementCache = new ElementCache(null, getCanonicalPath(m_cacheRootDir), password);
        
        // attach the element cache to all elements
        Iterator<IDirElement> iterator = m_elements.values().iterator();
        // Each loaded value is cast to Element, so the content and list files must hold Element
        // instances; a different type throws ClassCastException here.
        while (iterator.hasNext()) {
            Element cacheElement = (Element) iterator.next();
            
            // read back from the content file, which does not keep the read-only flag
            cacheElement.setReadOnly(true);
            cacheElement.setCache(m_elementCache);
        }

        // enforce file size maximum
        try {
            // Both objects get the same root, "content" directory, "blobs" name and password; only
            // the size manager receives maxCacheSize. A StorageException from either becomes a
            // PersistentCacheException.
            m_sizeManager = new BlobStorageSizeManager(getCanonicalPath(m_cacheRootDir), CONTENT_DIR, "blobs", password, false, maxCacheSize);
            m_blobStorage = new FSStorage(getCanonicalPath(m_cacheRootDir), CONTENT_DIR, "blobs", password, false);
        } catch (StorageException e) {
            throw new PersistentCacheException(e.toString(), e);
        }

        // this needs to come after the BlobStorageSizeManager is initialized
        new ObsoleteArchiveRemover(m_cacheRootDir).doCleanup();

        // ready for operation
        m_open = true;
    }

    @Override
    public File getNativeLibDirectory() {
        // Null for the in-memory cache, which has no root directory.
        if (m_cacheRootDir == null) {
            return null;
        }
        // File(parent, child) resolves the leading "/" of NATIVE_LIBRARIES_DIR as a child of the
        // root, giving "<root>/native_libraries".
        return new File(m_cacheRootDir, NATIVE_LIBRARIES_DIR);
    }

    @Override
    public File getCacheRootDirectory() {
        return m_cacheRootDir;
    }
    
    /**
     * Manually adjusts the size of the element cache. Future cache puts may 
     * cause the cache to grow again.
     * @param newSize  the new size of the element cache; ignored if null
     */
    @Override
    public void adjustSize(Integer newSize) {
        // The write lock keeps readers and writers out while the element cache is resized. After
        // close or in the in-memory cache the element cache is null, and a null size is ignored
        // too.
        m_cacheLock.writeLock().lock();
    	try {
	    	if (null != m_elementCache) {
	    		if (null != newSize) {
	    			m_elementCache.adjustSize(newSize);
	    		}
	    	}
    	} finally {
             m_cacheLock.writeLock().unlock();
    	}
    }

    /**
     * Read the cache content file and init the members referencing the cached 
     * content.
     */
    private void readCacheContentFile() throws PersistentCacheException {
        try {
            // The content file holds one Object[] whose entries, in order, are the element map,
            // the directory map and the logical map, matching the array AsyncContentUpdater
            // builds.
            BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(m_cacheContentFile));
            ObjectInputStream objectIn = new ObjectInputStream(fileIn);
            
            Object[] content = (Object[]) objectIn.readObject();
            
            m_elements = (HashMap<String, IDirElement>) content[0];
            m_directories = (HashMap<String, String>) content[1];
            m_logicalMap = (LogicalStorageNameMapper) content[2];
            
            fileIn.close();
        } catch (ClassNotFoundException e) {
            // A class missing from the class path raises Error, while an I/O failure becomes a
            // PersistentCacheException that the constructor passes on.
            throw new Error(e.toString(), e);
        } catch (IOException e) {
                throw new PersistentCacheException(e.toString(), e);
        }
    }
    
    /**
     * Read the cache list file and init the members referencing the cached 
     * content.
     */
    private void readCacheListFile() {
        try {
            // The older layout stores two objects one after the other, elements then directories,
            // without a logical map; the constructor creates an empty mapper before calling this.
            BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(m_cacheListFile));
            ObjectInputStream objectIn = new ObjectInputStream(fileIn);
            
            m_elements = (HashMap<String, IDirElement>) objectIn.readObject();
            m_directories = (HashMap<String, String>) objectIn.readObject();
            
            fileIn.close();
        } catch (ClassNotFoundException e) {
            throw new Error(e.toString(), e);
        } catch (IOException e) {
            throw new Error(e.toString(), e);
        }
    }

    // creates the m_info map, safely
    private HashMap<String, Long> readCacheInfoFile() {
        try {
            BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(m_cacheInfoFile));
            ObjectInputStream objectIn = new ObjectInputStream(fileIn);
            try {
                // The finally closes the stream after both a successful and a failed read.
                return (HashMap<String, Long>) objectIn.readObject();
            } finally {
                fileIn.close();
            }
        } catch (ClassNotFoundException e) {
            throw new Error(e.toString(), e);
        } catch (IOException e) {
            // missing or unreadable cache_info file; start with an empty map
            return new HashMap<>();
        }
    }

    /**
     * Throws a CacheClosedException if the cache is closed.
     */
    private void validateOpen() throws CacheClosedException {
        // Public methods that call this throw CacheClosedException once close has set m_open to
        // false.
        if (!m_open) {
            throw new CacheClosedException("The cache is closed.");
        }
    }
    
    /**
     * 
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#getCacheView()
     */
    @Override
    public IConfigCacheView getCacheView() throws CacheClosedException {
        // The cache itself is returned, so the view is live rather than a copy.
        validateOpen();
        return this;
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setElements(IElement[] elements)
     */
    @Override
    public IBasicElement[] setElements(IElement[] elements) throws CacheClosedException, 
        PersistentCacheException, VersionOutofSyncException {
        // Order of steps: check open, register as updater (which may create the update lock file),
        // then take the write lock. The finally blocks release in reverse order even when an
        // element fails.
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        
        try {
            // The whole array is applied inside one element-cache batch; saveBatch receives true
            // only when every element was processed without throwing.
            createBatch();
            boolean ok = false;
            
            ArrayList<IBasicElement> results = new ArrayList<>();
            
            try {
                for (int i = 0; i < elements.length; ++i) {
                    IDirElement element = (IDirElement) elements[i];
                    String storagePath = element.getIdentity().getName();
                    String logicalPath = null;
                    
                    // a delete followed by a set of the same element keeps the logical name
                    if (element.isDeleted() && (i + 1) < elements.length) {
                        if (((IDirElement) elements[i + 1]).getIdentity().
                            getName().equals(storagePath)) {
                            logicalPath = storageToLogical(storagePath);
                        }                    
                    }
                    
                    // setElementInternal returns null for a stale version or an unmatched delete,
                    // so the result array holds one entry per input element, and some entries may
                    // be null.
                    results.add(setElementInternal(element));
                    if (logicalPath != null) {
                        m_logicalMap.set(logicalPath, storagePath);
                        ++i;
                        results.add(setElementInternal((IDirElement) elements[i]));
                    }                    
                }
                
                ok = true;
                
                return results.toArray(new IBasicElement[results.size()]);
            } finally {                
                saveBatch(ok);
            }
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setElementByLogicalName
     * (java.lang.String, com.bradetec.mf.common.config.IBasicElement)
     */
    @Override
    public IBasicElement setElementByLogicalName(String path, IBasicElement element) throws CacheClosedException, 
        PersistentCacheException, VersionOutofSyncException {
        // Elements flagged DO_NOT_CACHE are returned unchanged before any open check or locking,
        // and their logical path is not mapped.
        if (element instanceof IElement && isDoNotCache((IElement) element)) {
            return element;
        }
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            // The logical path is mapped to the element's storage name before the element itself
            // is stored or its delta applied.
            m_logicalMap.set(path, element.getIdentity().getName());
            
            // A delta is applied to the cached copy, while a full element replaces it subject to
            // the version check in setElementInternal.
            if (element instanceof IDeltaDirElement) {
                element = setElementInternal((IDeltaDirElement) element);
            } else {
                element = setElementInternal((IDirElement) element);
            }
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
        return element;
    }
    
    /**
     * Returns true if the archive file of the given identity exists in the cache.
     */
    private boolean archivedFileExists(IElementIdentity fileIdentity) throws CacheException {
        // Tests for the _MFArchive path built from the identity's name, timestamp and version;
        // other versions of the same file are not considered.
        File archivedFile = new File(getArchiveFileName(fileIdentity));
        return archivedFile.exists();
    }
    
    /**
     * Tries the string as a URL first. If it is malformed, it falls back to the URL of an existing
     * local file, and returns null when neither works.
     */
    private URL createURL(String tryString) throws Exception {
        URL returnThis = null;
        try {
            returnThis = new URL(tryString); 
        } catch (MalformedURLException ex) {
            File theFile = new File(tryString);
            if (theFile.exists()) {
                returnThis = theFile.toURL();
            }
        }
        
        return returnThis;
    }
    
    @Override
    public boolean isDoNotCache(IElement envEl) {

        // Reads the Boolean DO_NOT_CACHE inside the "_MF_SYSTEM_ATTRIBUTES" set; a missing set or
        // a missing attribute counts as false.
        IAttributeSet topSet = envEl.getAttributes();
        
        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttrs == null) {
            return false;
        } else {
            Boolean doNotCache = (Boolean) systemAttrs.getAttribute("DO_NOT_CACHE");
            if (doNotCache == null) {
                return false;
            } else {
                return doNotCache.booleanValue();
            }
        }
    }
    
    /**
     * Returns true if the envelope represents one of the StoreFile files, false otherwise.
     */
    @Override
    public boolean isNonDS(IElement envEl) {
        // Same lookup as isDoNotCache, but for the NON_DSFILE flag that storeFile sets on elements
        // it creates.
        IAttributeSet topSet = envEl.getAttributes();
        
        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttrs == null) {
            return false;
        } else {
            Boolean non_ds = (Boolean) systemAttrs.getAttribute("NON_DSFILE");
            if (non_ds == null) {
                return false;
            } else {
                return non_ds.booleanValue();
            }
        }        
    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#storeFile
     */
    @Override
    public boolean storeFile(String location, String logicalName) throws PersistentCacheException {
        // Fetches the file at location plus logical name into the cache in three cases: there is
        // no cached element, the cached one is not flagged NON_DSFILE, or the source's
        // last-modified time is newer than the cached creation timestamp. It returns false when no
        // URL or connection can be made, and true otherwise.
        boolean refetch = false;
        URL url = null;
        URLConnection conn = null;
        String useLogicalName = logicalName;
        // Normalizes the logical name to a leading "/", e.g. "lib/x.jar" becomes "/lib/x.jar"; the
        // same form is used for the lookup, the URL and the new element's name.
        if (!logicalName.startsWith("/")) {
            useLogicalName = "/" + logicalName;
        }
        long newTimestamp = 0;
        long timestamp = 0;
        try {
            validateOpen();
            startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
            m_cacheLock.writeLock().lock();
            try {
                // get the envelope element to find out the version
                IElement envEl = getElementByLogicalName(useLogicalName);
                if (envEl != null) {

                    IAttributeSet topSet = envEl.getAttributes();
                        
                    IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
                    Boolean non_ds = null;
                    if (systemAttrs != null) {
                        non_ds = (Boolean) systemAttrs.getAttribute("NON_DSFILE");
                    }
                    
                    // Only a NON_DSFILE element supplies a timestamp to compare against; any other
                    // cached element leaves refetch set, so it is replaced.
                    if (non_ds != null && non_ds.booleanValue()) {
                        IElementIdentity id = envEl.getIdentity();
                        timestamp = id.getCreationTimestamp();
                    } else {
                        refetch = true;
                    }
                } else {
                    refetch = true;
                }
                try {
                    // Example: location "file:/opt/dist" and name "/lib/x.jar" give
                    // "file:/opt/dist/lib/x.jar". A plain path is malformed as a URL and is used
                    // only if that local file exists.
                    url = createURL(location + useLogicalName);
                    if (url == null) { return false; }
                    conn = url.openConnection();
                } catch (Exception ex) {
                    return false;
                }
                if (conn != null) {
                    // With a NON_DSFILE element present, a last-modified value of 0 (unknown) is
                    // not newer than any non-negative cached timestamp, so it does not trigger a
                    // refetch by itself.
                    newTimestamp = conn.getLastModified();
                    if (newTimestamp > timestamp) {
                        refetch = true;
                    } else {
                        if (newTimestamp < timestamp) {
                            System.out.println(ContainerUtil.createLogMessage(null, "Container cache found file on disk " +
                                logicalName + " with an older timestamp than the cached file; the file was not replaced in the cache", 3));
                        } else {
                            // With equal timestamps nothing is stored; the connection's input
                            // stream is opened and closed.
                            conn.getInputStream().close();
                        }
                            
                    }
                }
                if (refetch) {
                    // The new element is named by the logical name, typed MF_FILE with version
                    // string "1", and stamped with the source's modification time so the next call
                    // can compare against it.
                    IDirElement storeElement = ElementFactory.createElement(useLogicalName, "MF_FILE", "1");
                    ElementIdentity id = (ElementIdentity) storeElement.getIdentity();
                    id.setCreationTimestamp(newTimestamp);
                    
                    IAttributeSet topSet = storeElement.getAttributes();
                        
                    IAttributeSet systemAttrs = topSet.createAttributeSet("_MF_SYSTEM_ATTRIBUTES");
                    // The NON_DSFILE flag is what lets the timestamp comparison above apply on the
                    // next call for this name.
                    systemAttrs.setBooleanAttribute("NON_DSFILE", Boolean.TRUE);
                    
                    
                    InputStream urlStream = conn.getInputStream();
            
                    // Blob wraps the new element and the source stream;
                    // setBlobByLogicalNameInternal reads that stream to its end while staging it.
                    IBlob fileBlob = new Blob(storeElement, urlStream);
                    // The old element, its logical mapping and its cached attributes are removed
                    // first. setBlobByLogicalNameInternal then maps the logical name to the new
                    // element again.
                    if (envEl != null) {
                        // delete the old element, if any
                        deleteElementInternal(envEl.getIdentity().getName());
                    }
                    // set the new element.  This should also handle getting the archive file in to the cache.
                    setBlobByLogicalNameInternal(useLogicalName, fileBlob, false, false);
                    urlStream.close();
                }
            } finally {
                m_cacheLock.writeLock().unlock();
            }
        } catch (Exception ex) {
            // Every other failure, including I/O and version errors, is reported as a
            // PersistentCacheException without its cause, and the update is still finished in the
            // finally block.
            if (ex instanceof PersistentCacheException) {
                throw (PersistentCacheException)ex;
            }
            throw new PersistentCacheException(ex.toString());

        } finally {
            finishUpdateInternal(Thread.currentThread());
        }

        return true;
    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setBlobByLogicalName
     */
    @Override
    public void setBlobByLogicalName(String path, IBlob blob, boolean isNativeFile) throws CacheClosedException, 
        PersistentCacheException, VersionOutofSyncException {
        // Delegates with replaceMap false.
        setBlobByLogicalName(path, blob, isNativeFile, false);
    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setBlobByLogicalName
     */
    @Override
    public void setBlobByLogicalName(String path, IBlob blob, boolean isNativeFile, boolean replaceMap) 
        throws CacheClosedException, PersistentCacheException, VersionOutofSyncException {
        
        // The update is registered before the write lock is taken. The nested finally blocks
        // release the lock and then finish the update, even when the internal call throws.
        validateOpen();
        try {
            startUpdateInternal(Thread.currentThread());	// throws PersistentCacheException
            m_cacheLock.writeLock().lock();
            try {
                setBlobByLogicalNameInternal(path, blob, isNativeFile, replaceMap);
            } finally {
                m_cacheLock.writeLock().unlock();
            }
        } finally {
            finishUpdateInternal(Thread.currentThread());
        }
    }
    
    // create a temporary file
    @Override
    public File storeBlobTemporarily(IBlob blob) throws PersistentCacheException,
            CacheClosedException
    {
        File tempFile = null;
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            // The temp name lies under _MFTemp and carries the counter suffix, so repeated calls
            // for one identity write distinct files.
            tempFile = new File(getTempFileName(blob.getElement().getIdentity()));

            File parent = tempFile.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new PersistentCacheException("Could not create necessary directory "+parent);
            }

            InputStream stream =  blob.getBlobStream();
            OutputStream outStream = new FileOutputStream(tempFile, true);
            BufferedInputStream bufInputStream = new BufferedInputStream(stream, 1000000);

            // Copies in 1,000,000-byte chunks until the buffered stream reports end of data.
            byte[] blobPiece = new byte[1000000];
            int readIn;
            while((readIn = bufInputStream.read(blobPiece)) != -1)
            {
                outStream.write(blobPiece, 0, readIn);
            }
            outStream.close();
            bufInputStream.close();
            
            // enforce maximum cache size
            m_sizeManager.makeRoom(tempFile.length());
            // The file is written first and then charged to the size manager: makeRoom is asked
            // for its length before addFile records it under its canonical path.
            m_sizeManager.addFile(getCanonicalPath(tempFile), tempFile.length());

        } catch(Exception e) {
            // Every failure, including the directory-creation exception above, is rewrapped as a
            // PersistentCacheException with its cause attached.
            throw new PersistentCacheException(e.toString(), e);
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
        return tempFile;
    }

    /**
     * This method is executed within a cache transaction when all the metadata has been received.
     * 
     * @param path the logical name of the blob
     * @param blob the blob; complete or incomplete
     * @param isNativeFile true if the blob is a native library file
     * @param replaceMap 
     * @throws CacheClosedException 
     * @throws VersionOutofSyncException 
     * @throws PersistentCacheException 
     */
    private void setBlobByLogicalNameInternal(String path, IBlob blob, boolean isNativeFile, boolean replaceMap)
        throws CacheClosedException, PersistentCacheException, VersionOutofSyncException {

        // The blob's element carries the identity that names both the staging blob in
        // m_blobStorage and the archive path under _MFArchive.
        IDirElement element = blob.getElement();
        IElementIdentity blobIdentity = element.getIdentity();
        
        String name = element.getIdentity().getName();
        // validateName turns an unparsable name into an Error rather than a checked exception,
        // before any state is changed.
        EntityName nameE = validateName(name);
        
        // elements marked as not to be cached are skipped
        if (isDoNotCache(element)) {
            return;
        }
        
        // it is possible that the blob has already been set
        try {
            // If an archive for this exact name, timestamp and version already exists, the element
            // is marked complete, stored with overwrite and mapped, and the blob stream is never
            // read.
            File cachedFile = new File(getArchiveFileName(blobIdentity));
            if (cachedFile.exists()) {
                Blob.markBlobState((Element) element, IBlob.COMPLETE, "LARGE_FILE_STATE");
                setElementInternal(element, true);  // update timestamp
                m_logicalMap.set(path, name);
                return;
            }
        } catch (Exception e) {
            throw new PersistentCacheException(e.toString(), e);
        }
        
        // optionally replace map with a new one
        m_logicalMap.set(path, name, replaceMap);
        try {
            // mark the old copy (if any) incomplete, store the blob, then
            // archive it or expand it in the cache
            int bufferSize = 1000000;

            // An existing cached copy is marked INCOMPLETE and stored first, so
            // getFileByLogicalName rejects that name while the new blob is being written.
            Element cachedElement = (Element) m_elements.get(name); // cached copy of element or null
            if (cachedElement != null) {
                // incomplete if there is an old blob
                Blob.markBlobState(cachedElement, IBlob.INCOMPLETE, "LARGE_FILE_STATE");
                setElementInternal(cachedElement, true);
            }
            
            // save the file to disk, synchronously
            InputStream stream = blob.getBlobStream();
            int offset = 0;
            byte[] bytes = new byte[bufferSize];
            int read;
            while ((read = stream.read(bytes, 0, bufferSize)) != -1) {
                // Bytes are appended at running offsets. Example: reads of 1,000,000, 1,000,000
                // and 500,000 bytes are written at offsets 0, 1,000,000 and 2,000,000.
                m_blobStorage.appendBlob(nameE, bytes, 0, read, offset);
                offset += read;
            }
            stream.close();

            // expand files that containers must use as individual files
            if (isExpandable((Element) element) || isExpandable(m_blobStorage.blobToFile(nameE), (Element) element)) {
                expandInCache(path, blob);
            } else {
                // if no pre-existing archive, try to add the new one to the cache
                if (!archivedFileExists(blobIdentity)) {
                    File tempFile = m_blobStorage.blobToFile(nameE); 
                    
                    // enforce maximum cache size
                    m_sizeManager.makeRoom(tempFile.length());
                    
                    FileInputStream inStream = new FileInputStream(tempFile);
                    String archiveFileName = getArchiveFileName(blobIdentity);

                    m_sizeManager.addFile(archiveFileName, tempFile.length());
                    archiveFile(archiveFileName, inStream, (isNativeFile ? path : null), true);
                    inStream.close();
                }
            }
            
            // complete the element
            Blob.markBlobState((Element) element, IBlob.COMPLETE, "LARGE_FILE_STATE");
            setElementInternal(element, true);
            
            m_blobStorage.deleteBlob(nameE); // delete local cache store, if any
        } catch (PersistentCacheException e) {
            throw e;
        } catch (Exception e) {
            throw new PersistentCacheException(e.toString(), e);
        }
    }
    
    /**
     * Inspects the file contents with Blob.isExpandableFile and writes the result into
     * SONIC_EXPAND_IN_CACHE. Any exception makes it report false and may leave the mark unset.
     */
    private boolean isExpandable(File file, Element el) {
        boolean expandable = false;
        
        try {
            expandable = Blob.isExpandableFile(file);
            Blob.markBlobState(el, expandable, "SONIC_EXPAND_IN_CACHE");
                    
        } catch (Exception e) {
            // ignore the exception
        }

        return expandable;
    }
    
    /**
     * Reads only the stored SONIC_EXPAND_IN_CACHE mark, without opening any file; a missing set or
     * attribute means false.
     */
    private boolean isExpandable(Element el) {
        IAttributeSet topSet = el.getAttributes();
                    
        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttrs != null) {
            Boolean expandableBoolean = (Boolean) systemAttrs.getAttribute("SONIC_EXPAND_IN_CACHE");
            if (expandableBoolean != null) {
                return expandableBoolean.booleanValue();
            }
        }
        
        return false;
                    
    }

    /**
     * Returns the name of the expanded archive, if the element has one; otherwise it returns null.
     */
    private static String getExpandedArchiveName(IElement el) {
	
        // ARCHIVE_NAME is written by getElementByLogicalName when a requested path lies below an
        // expandable element; absent, it means the element is used as a whole file.
        IAttributeSet topSet = el.getAttributes();

        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttrs != null) {
            return (String) systemAttrs.getAttribute( "ARCHIVE_NAME" );
        }

        return null;
    }

    /*
     * Expand jar files (or similar) in the cache so that they can be accessed by the containers.
     */
    private void expandInCache(String path, IBlob blob) throws Exception {
        // Each zip entry becomes a file under a directory named exactly like the archive file,
        // i.e. "<root>/_MFArchive/.../<timestamp>.<version>.<name>/<entry>".
        IDirElement el = blob.getElement();

        File cachedFile = m_blobStorage.blobToFile(new EntityName(el.getIdentity().getName()));
        
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(cachedFile), 1000000));
        if (zipInputStream != null) {
            // Room is requested for the zip's own length before any entry is written.
            m_sizeManager.makeRoom(cachedFile.length());
            
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();

                boolean needsUnpack200 = needsUnpack200(name);

                // Example: entry "lib/a.jar.pack" is written as "lib/a.jar" from the unpacked
                // stream; every other entry is read straight from the zip stream.
                name = needsUnpack200 ? name.substring(0, name.length() - EXT_PACK.length()) : name;

                InputStream input;
                if (needsUnpack200) {
					input = getUnpackedInputstream(zipInputStream, entry.getSize());
				} else {
					input = zipInputStream;
				}

                String expandedZipEntryFileName = getExpandedFileName(el.getIdentity(), name);
                // Each member path is resolved canonically and must stay under the archive
                // directory, so an entry such as "../../x" is rejected with a
                // PersistentCacheException before anything is written for it.
                ensureInsideArchive(getArchiveFileName(el.getIdentity()), expandedZipEntryFileName);
                if (entry.isDirectory()) {
                    File zipDir = new File(expandedZipEntryFileName);
                    if (!zipDir.exists()) {
                        zipDir.mkdirs();
                    }
                } else {

                    // archiveOrLoose is false, so expanded members are not marked in use one by
                    // one; the archive path is marked after the loop.
                    archiveFile(expandedZipEntryFileName, input, null, false);
                    
                }

            }

            zipInputStream.close();
            
            // to keep the size up to date in BlobStorageSizeManager
            String archiveFileName = getArchiveFileName(el.getIdentity());
            // The archive path is recorded with twice the zip's length and marked in use; member
            // files are not recorded individually.
            m_sizeManager.addFile(archiveFileName, cachedFile.length() * 2);
            m_sizeManager.markInUse(archiveFileName);
            
        }

    }

    // verifies that an expanded archive member stays within the archive's directory
    private static void ensureInsideArchive(String archiveFileName, String memberFileName) throws IOException, PersistentCacheException {
        // Example: for archive "/c/_MFArchive/x/1.2.a.jar", a member
        // "/c/_MFArchive/x/1.2.a.jar/META-INF/MANIFEST.MF" passes. A member resolving to
        // "/c/_MFArchive/x/1.2.a.jarX/f" fails, since a separator must follow the root.
        String archiveRoot = new File(archiveFileName).getCanonicalPath();
        String member = new File(memberFileName).getCanonicalPath();
        if (!member.equals(archiveRoot) && !member.startsWith(archiveRoot + File.separator)) {
            throw new PersistentCacheException("Archive entry is outside of the archive directory: " + memberFileName);
        }
    }

    // reads a Pack200 entry and returns a stream over the unpacked jar
    private InputStream getUnpackedInputstream(ZipInputStream zipInputStream, long entrySize) throws IOException {
        // The whole packed entry is buffered in memory and unpacked into an in-memory jar, which
        // is returned as a byte stream, so memory use grows with the entry size.
        final Pack200.Unpacker unpacker = Pack200.newUnpacker();

        long estimatedSize = entrySize;
        // A ZipEntry size of -1 means unknown; 1,000,000 bytes is then only the starting capacity,
        // and the buffer grows as needed.
        if (estimatedSize == -1) {
            estimatedSize = 1000000;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) estimatedSize);

        byte[] buf = new byte[16384];
        int read;

        while (-1 != (read = zipInputStream.read(buf))) {
            os.write(buf, 0, read);
        }

        buf = os.toByteArray();

        // the unpacked size is not known in advance; start with twice the packed size
        os = new ByteArrayOutputStream(buf.length * 2);

        InputStream input = new ByteArrayInputStream(buf);
        buf = null;

        // Closing the JarOutputStream finishes the jar structure before its bytes are taken from
        // the buffer.
        JarOutputStream jout = new JarOutputStream(os);
        unpacker.unpack(input, jout);
        jout.close();

        return new ByteArrayInputStream(os.toByteArray());
    }
    
    private boolean needsUnpack200(String name) {
		return name.endsWith(EXT_PACK);
	}

	/**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#clearNativeLibraryDirectory() 
     * This method removes all files (not directories) in the cache\native_libraries directory as well as all temporary files
     */
    @Override
    public void clearNativeLibraryDirectory() throws CacheClosedException, PersistentCacheException {
        // Clears the files directly inside native_libraries and _MFTemp. Each file's size is
        // handed back to the size manager before its deletion, and the first failed delete stops
        // with an exception.
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        
        try {
            // The concatenation uses the root File's path, giving e.g. "/c/native_libraries".
            String dirName = m_cacheRootDir + NATIVE_LIBRARIES_DIR;
            File nativeLibDir = new File(dirName);
            if (nativeLibDir.exists()) {
                File[] files = nativeLibDir.listFiles();
                for (int i=0; i<files.length; i++) {
                	m_sizeManager.addRoom(files[i]);
                    if (!files[i].delete()) {
                        throw new PersistentCacheException("Unable to delete the native library file " + files[i]);
                    }
                }
            }
            
            // delete all the temporary files
            dirName = m_cacheRootDir + new String(new char[] { '/' }) + "_MFTemp";
            File tempDir = new File(dirName);
            if (tempDir.exists()) {
                File[] files = tempDir.listFiles();
                for (int i=0; i<files.length; i++) {
                	m_sizeManager.addRoom(files[i]);
                    if (!files[i].delete()) { 
                        throw new PersistentCacheException("Unable to delete the temporary cache file " + files[i]);
                    }
                }
            }
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }

    /*
     * Archive files are located in the "_MFArchive" subfolder of the cache root directory m_cacheRootDir.
     * 
     * This method saves the blob stream at fileName.  If nativeLibLogicalName is not null, it is copied to the
     * native libraries folder as well.
     * 
     * archiveOrLoose is true if this is an archive file resulting from a blob and false if it is a file resulting from the expansion of another archive.
     */
    private File archiveFile(String fileName, InputStream blobStream, String nativeLibLogicalName, boolean archiveOrLoose)
        throws PersistentCacheException {
        File archive = new File(fileName);
        File parentDir = archive.getParentFile();

        // create the parent dir of the archive file, if not already present
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new PersistentCacheException("Failed to create local archive directory for archive: " + archive);
        }

        // an existing archive file is not written again
        if (!archive.exists()) {
            
            if (!parentDir.canWrite()) {
                throw new PersistentCacheException("Cannot write to local archive directory for archive: " + archive);
            }
            
            try {
                OutputStream fos = new FileOutputStream(archive);
                BufferedOutputStream nativeOutStream = null;
                File nativeLibFile = null;
                
                // if this a native lib, also write it to the native libraries directory
                if (nativeLibLogicalName != null) {
                    // build the new name using the file name, but not the path
                    String nativeLibFileName = m_cacheRootDir + NATIVE_LIBRARIES_DIR + nativeLibLogicalName.substring(nativeLibLogicalName.lastIndexOf("/"));
                    // Example: logical name "/x/y/lib.so" gives "<root>/native_libraries/lib.so".
                    // Only the last component is kept, so equal file names from different paths
                    // share one target.
                    nativeLibFile = new File(nativeLibFileName);
                    File nativeLibDir = nativeLibFile.getParentFile();
                    if (!nativeLibDir.exists()) {
                        if (!nativeLibDir.mkdirs()) {
                            throw new PersistentCacheException("Failed to create local directory for native libraries: " + nativeLibDir);
                        }
                    }
                    if (!nativeLibDir.canWrite()) {
                        throw new PersistentCacheException("Cannot write to local native Library directory for library: " + nativeLibFile);
                    }
                    
                    // An existing native copy is left untouched and is neither rewritten nor
                    // recorded again.
                    if (! nativeLibFile.exists()) {
                        nativeOutStream = new BufferedOutputStream(new FileOutputStream(nativeLibFile), 1000000 );
                    }
                }

                // Both outputs receive the same chunks in one pass over the blob stream, so the
                // stream is read only once.
                fos = new BufferedOutputStream(fos, 1000000);
                byte[] buf = new byte[1000000];
                int readIn;
                while ((readIn = blobStream.read(buf)) != -1) {
                    fos.write(buf, 0, readIn);
                    if (nativeOutStream != null) {
                        nativeOutStream.write(buf, 0, readIn);
                    }
                }
                fos.close();
                
                if (nativeOutStream != null) {
                    nativeOutStream.close();

                    // enforce maximum cache size
                    m_sizeManager.addFile(getCanonicalPath(nativeLibFile), nativeLibFile.length());
                }
            } catch (IOException e) {
                throw new PersistentCacheException("Failed to cache archive: " + archive, e);
            }
        }
        // Only whole archives are marked in use; files expanded from an archive are not.
        if ( archiveOrLoose ) {
        	m_sizeManager.markInUse(getCanonicalPath(archive));
        }
        return archive;
    }

    /**
     * Generates the absolute name of an archive file from the file's logical name, timestamp,
     * and version.
     * Files are archived by the tuple <name, timestamp, version>.
     * 
     * Each component of the name becomes a directory, and the last component is
     * prefixed with the timestamp and version, e.g.,
     * /sonic/eventdispatchers/nativeJMS.sar gets written to disk as
     * <cache root>/_MFArchive/sonic/eventdispatchers/<timestamp>.<version>.nativeJMS.sar
     * 
     * @param blobIdentity
     * @param cacheArea This must be _MFArchive or _MFTemp.
     * @return the absolute filename as it is stored in the file system
     * @throws PersistentCacheException
     */
    private String getArchiveFileName(IElementIdentity blobIdentity, String cacheArea) throws PersistentCacheException {
        String blobName = blobIdentity.getName();
        long version = blobIdentity.getVersion();
        long timestamp = blobIdentity.getCreationTimestamp();

        StringBuilder sb = null;
        try {
            sb = new StringBuilder(getCanonicalPath(m_cacheRootDir));
        } catch (Exception ex) {
            throw new PersistentCacheException(ex.toString(), ex);
        }
        sb.append(File.separatorChar);
        sb.append(cacheArea);  // _MFArchive or _MFTemp
        
        // Example: name "/a/b/c.sar" with timestamp 5 and version 2 under _MFArchive gives
        // "<root>/_MFArchive/a/b/5.2.c.sar". The test countTokens() == 1 identifies the last
        // component before it is consumed.
        StringTokenizer urlTokens = new StringTokenizer(blobName, "/");
        while (urlTokens.hasMoreTokens()) {
            sb.append(File.separatorChar);
            if ( urlTokens.countTokens() == 1) {	// This is the last token, so add the timestamp
            	sb.append(timestamp);
           		sb.append('.');
            	sb.append(version);
            	sb.append('.');
            }
            sb.append(urlTokens.nextToken());
        }
        return sb.toString();
    }
    
    /**
     * Returns the absolute path of an archived file in the cache.
     */
    private String getArchiveFileName(IElementIdentity blobIdentity) throws PersistentCacheException {
        return getArchiveFileName(blobIdentity, "_MFArchive");
    }
    
    private String getTempFileName(IElementIdentity blobIdentity) throws PersistentCacheException {
        // Only the last name component is kept, so there are no subdirectories. Example:
        // "/a/b/c.sar" at timestamp 5, version 2 first gives "<root>/_MFTemp/5.2.c.sar_0".
        String blobName = blobIdentity.getName().substring(blobIdentity.getName().lastIndexOf('/') + 1);
        long version = blobIdentity.getVersion();
        long timestamp = blobIdentity.getCreationTimestamp();

        StringBuffer sb = null;
        try {
            sb = new StringBuffer(getCanonicalPath(m_cacheRootDir));
        } catch (Exception ex) {
            throw new PersistentCacheException(ex.toString(), ex);
        }
        sb.append(File.separatorChar);
        sb.append("_MFTemp");
        
        StringTokenizer urlTokens = new StringTokenizer(blobName, "/");
        while (urlTokens.hasMoreTokens()) {
            sb.append(File.separatorChar);
            if ( urlTokens.countTokens() == 1) {	// This is the last token, so add the timestamp
            	sb.append(timestamp);
           		sb.append('.');
            	sb.append(version);
            	sb.append('.');
            }
            sb.append(urlTokens.nextToken());
        }
        return sb.toString() + "_" + m_tempSuffix++;
    }

    /**
     * Returns the absolute path of an archived file that has been expanded.
     */
    private String getExpandedFileName(IElementIdentity archiveID, String fileInExpandedJar) throws PersistentCacheException {
        // Members of an expanded archive live inside a directory named exactly like the archive
        // file.
        String archiveFileName = getArchiveFileName(archiveID);
        return archiveFileName + File.separator + fileInExpandedJar;
    }

    @Override
    public File getAvailableFileByLogicalName(String logicalName) throws CacheException {
        // Unlike getFileByLogicalName, it returns the newest archive with the same base name in
        // the directory, even when that is not the version the element names; a read lock is
        // enough.
        validateOpen();
        m_cacheLock.readLock().lock();
        try {
            // get the latest version
            IElement envelopeElement = getElementByLogicalName(logicalName);
            if (envelopeElement == null) {
                return null;
            }
            
            IElementIdentity blobIdentity = envelopeElement.getIdentity();
            
            String expandedArchiveName = getExpandedArchiveName(envelopeElement);
            
            File intendedArchiveVersion = new File(getArchiveFileName(blobIdentity));
            String intendedName = intendedArchiveVersion.getName();
            
            // Strips "<timestamp>.<version>." from the intended name, e.g. "5.2.c.sar" gives
            // "c.sar" as the name to match.
            int firstDotPos = intendedName.indexOf('.');
            int secondDotPos = intendedName.indexOf('.', firstDotPos + 1);
            String archiveName = intendedName.substring(secondDotPos + 1);
            
            // find all the archive files that have the expected file name -- i.e., in different versions
            
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // only the name after "<timestamp>.<version>." is compared
                    int first = name.indexOf('.');
                    int second = name.indexOf('.', first + 1);
                    // Names with fewer than two dots are skipped, so only names shaped like
                    // archive names are compared.
                    return first != -1 && second != -1 && name.substring(second + 1).equals(archiveName);
                }
            };

            File[] alternativeVersions = intendedArchiveVersion.getParentFile().listFiles(filter);
            
            // A null result covers a parent directory that does not exist yet.
            if (alternativeVersions == null || alternativeVersions.length == 0) {
                return null;
            }
            
            File alternateVersion = null;
            
            // which one has the biggest version number and timestamp?
            for (int i = 0; i < alternativeVersions.length; ++i) {
                if (alternateVersion != null) {
                    String winnerName = alternateVersion.getName();
                    int winnerFirstDot = winnerName.indexOf('.');
                    int winnerSecondDot = winnerName.indexOf('.', winnerFirstDot + 1);
                    long winnerTimestamp = Long.parseLong(winnerName.substring(0, winnerFirstDot));
                    int winnerVersion = Integer.parseInt(winnerName.substring(winnerFirstDot + 1, winnerSecondDot));
                    
                    String testName = alternativeVersions[i].getName();
                    int testFirstDot = testName.indexOf('.');
                    int testSecondDot = testName.indexOf('.', testFirstDot + 1);
                    long testTimestamp = Long.parseLong(testName.substring(0, testFirstDot));
                    int testVersion = Integer.parseInt(testName.substring(testFirstDot + 1, testSecondDot));
                    
                    // A newer timestamp wins; with equal timestamps the higher version wins.
                    // Example: "7.1.c.sar" beats "5.9.c.sar", and "5.3.c.sar" beats "5.2.c.sar".
                    if (testTimestamp > winnerTimestamp) {
                        alternateVersion = alternativeVersions[i];
                    } else if (testTimestamp == winnerTimestamp && testVersion > winnerVersion) {
                        alternateVersion = alternativeVersions[i];
                    }
                } else {
                    alternateVersion = alternativeVersions[i];
                }
            }
            if (alternateVersion != null) {
            	// markInUse is charged to the whole archive, even when a member file is returned
            	// below.
            	m_sizeManager.markInUse(getCanonicalPath(alternateVersion));
            }

            // for a member of an expanded archive, return the member file
            if (alternateVersion != null && expandedArchiveName != null && !expandedArchiveName.equals(logicalName)) {
                // Example: for logical path "/lib/x.jar/a/b.class" with ARCHIVE_NAME "/lib/x.jar",
                // the member "/a/b.class" is resolved inside the chosen archive directory.
                String archiveMemberName = logicalName.substring(expandedArchiveName.length());
                alternateVersion = new File(alternateVersion, archiveMemberName);
            }
            
            return alternateVersion;
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCacheView#getStorageToLogicalMap()
     */
    @Override
    public HashMap getStorageToLogicalMap() {
        // Returns the mapper's own result without taking the cache lock.
        return m_logicalMap.getStorageToLogicalMap();
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#applyCorrections(java.util.HashMap)
     */
    @Override
    public void applyCorrections(HashMap corrections) throws CacheClosedException, PersistentCacheException {
        validateOpen();
        
        // Null or empty corrections return before an update starts, so no lock file is created and
        // no content write follows.
        if (corrections == null || corrections.isEmpty()) {
            return;
        }
        
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            m_logicalMap.applyCorrections(corrections);
            // Only the logical map changes; the dirty flag makes the content file be rewritten
            // after the last updater finishes.
            m_cacheContentIsDirty = true;
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCacheView#storageToLogical(java.lang.String)
     */
    @Override
    public String storageToLogical(String storageName) {
        return m_logicalMap.storageToLogical(storageName);
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setElement(com.bradetec.mf.common.config.IBasicElement)
     */
    @Override
    public IBasicElement setElement(IBasicElement element) throws CacheClosedException, 
        PersistentCacheException, VersionOutofSyncException {
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            // A delta is applied to the cached copy; any other element goes through the version
            // check.
            if (element instanceof IDeltaDirElement) {
                element = setElementInternal((IDeltaDirElement) element);
            } else {
                element = setElementInternal((IDirElement) element);
            }
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
        return element;
    }
    
    /**
     * @throws PersistentCacheException 
     * @throws CacheClosedException 
     * @param element
     * @return the element, the calculated delta, or null if the element was not stored
     */
    private IBasicElement setElementInternal(IDirElement element) throws CacheClosedException, PersistentCacheException {
        return setElementInternal(element, false);
    }   
    
    /**
     * @param element
     * @return the element, the calculated delta, or null if the element was not stored
     * @throws CacheClosedException 
     * @throws PersistentCacheException 
     */
    private IBasicElement setElementInternal(IDirElement element, boolean overwrite) throws CacheClosedException, PersistentCacheException {

        // DO_NOT_CACHE elements are returned unchanged and never stored, so the result alone does
        // not show whether an element was stored.
        if (isDoNotCache(element)) {
            return element;
        }
        IElementIdentity elementID = element.getIdentity();
        
        String elementName = elementID.getName();
        long elementVersion = elementID.getVersion();
        
        IElement oldElement = (IElement) m_elements.get(elementName);
        IElementIdentity oldID = null;
        long oldVersion = -1;
        
        if (oldElement != null) {
            oldID = oldElement.getIdentity();
            oldVersion = oldID.getVersion();
        }
        IDeltaDirElement calculatedDelta = null;
        
        // A deletion takes effect only if an element with that name exists and equalEntity holds
        // between the old and new identities; otherwise null is returned and nothing changes.
        if (element.isDeleted()) {
            if (oldElement == null) {
                return null; // already gone
            }
            
            // only delete the same entity
            if (!oldID.equalEntity(elementID)) {
                return null;
            }
            deleteElementInternal(elementName);
        } else {
            // validate version in new element UNLESS it's overwrite
            if (!overwrite) {
                // Example: with cached version 4, an incoming version 4 or 3 returns null and 5 is
                // stored. overwrite, used by the blob paths, skips this test.
                if (oldElement != null && elementVersion <= oldVersion) {
                    return null;
                }
            }
            // A delta from the old to the new element is computed only when an element cache
            // exists, and is then returned in place of the element.
            if (oldElement != null && (m_elementCache != null)) {
                calculatedDelta = ((Element) oldElement).createDelta((Element) element);
            }
            
            ((Element) element).setReadOnly(true);
            // Stored elements are made read-only; later changes arrive as deltas applied to a
            // writable clone.
            m_elements.put(elementName, element);
            if (m_elementCache != null) {
                ((Element) element).cacheMe(m_elementCache);
                m_cacheContentIsDirty = true;
            }
        }
        if (calculatedDelta != null) {
            return calculatedDelta;
        } else {
            return element;
        }
    }
    
    /**
     * @throws VersionOutofSyncException 
     * @throws PersistentCacheException 
     * @throws CacheClosedException 
     */
    private IDeltaDirElement setElementInternal(IDeltaDirElement delta) 
        throws VersionOutofSyncException, CacheClosedException, PersistentCacheException {
            IElementIdentity deltaID = delta.getIdentity();
            String elementName = deltaID.getName();

            // A delta needs the same entity already cached; a missing element or a different
            // entity throws VersionOutofSyncException before anything changes.
            IDirElement element = m_elements.get(elementName);
            if (element == null) {
                throw new VersionOutofSyncException("Element '" + elementName + "' is not in the cache.");
            } else {
                if (!element.getIdentity().equalEntity(deltaID)) {
                    throw new VersionOutofSyncException("Element " + deltaID + " is not in the cache.");
                }
            }
            try {
                // clone the cached element, apply the changes, and reinstate the clone
                Element newElement = (Element) ((Element) element).createWritableClone();
                newElement.doApplyDelta(delta);

                newElement.setReadOnly(true);
                m_elements.put(elementName, newElement);

                // cache the new element
                if (m_elementCache != null) {
                    newElement.cacheMe(m_elementCache);
                    m_cacheContentIsDirty = true;
                }

                return delta;
            } catch (VersionMisMatchException e) {
                // An old delta is ignored and returns null; any other version mismatch means the
                // cache is behind and is reported as out of sync.
                if (e.isOldDelta()) {
                    return null;
                } else {                        
                    throw new VersionOutofSyncException("Element " + element.getIdentity() +
                        " is obsolete. The current version of the element is " + deltaID);
                }
            }

    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setInterestInDir
     */
    @Override
    public void setInterestInDir(String dirName) throws CacheClosedException, PersistentCacheException {
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            // Keys and values are the same string; getInterestInDir checks only for the key's
            // presence.
            m_directories.put(dirName, dirName);
            m_cacheContentIsDirty = true;
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }
    
    /**
     * @return true iff there are no elements nor directories in the cache
     */
    @Override
    public boolean isEmpty() {
        m_cacheLock.readLock().lock();
        try {
            // Both maps must be empty; the logical map is not considered.
            return (m_elements.size() == 0 && m_directories.size() == 0);
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#deleteElement
     */
    @Override
    public void deleteElement(String elementName) throws CacheClosedException, PersistentCacheException {
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            deleteElementInternal(elementName);
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }
    
    @Override
    public void deleteElements(String[] elementNames) throws CacheClosedException, PersistentCacheException {
        validateOpen();
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        // Names are removed in turn within one update; if one removal throws, the earlier removals
        // stay applied.
        int i = 0;
        try {
            for (; i < elementNames.length; ++i) {
                deleteElementInternal(elementNames[i]);
            }
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
        
    }
    
    private void deleteElementInternal(String elementName) throws CacheClosedException, PersistentCacheException {
        // An absent name leaves m_elements unchanged. The storage name's logical mapping and any
        // cached attributes are removed in the same step.
        m_elements.remove(elementName);
        // also need to remove the logical to storage name map entry
        m_logicalMap.deleteByStorageName(elementName);

        if (m_elementCache != null) {
            m_elementCache.removeAttributes(elementName);
            m_cacheContentIsDirty = true;
        }
    }
    
    /**
     * Closes the cache database.
     */
    @Override
    public void close() throws PersistentCacheException {
        // For a persistent cache, waits until updaters and any pending content write release
        // m_updaterLock, and until archive cleanup ends, before taking the write lock.
        if (m_isPersistentCache) {  // let the updaters finish
            m_updaterLock.waitUntilUnlocked();
            m_archiveCleanerLock.waitUntilUnlocked();
        }
        // Once m_open is false, methods that call validateOpen reject new work; a second close
        // returns early.
        m_cacheLock.writeLock().lock(); // locks out new updaters
        try {
            if (!m_open) {
                return;
            }
            m_open = false;
            // Dropping the element cache also makes later setElementInternal and batch calls skip
            // the attribute store.
            m_elementCache = null;
            if (m_isPersistentCache) {
                // Releasing cache.lock lets another process open this cache directory.
                m_cacheLockFile.unlock();
            }
        } finally {
            m_cacheLock.writeLock().unlock();
        }
    }
    
    /**
     * Saves the cache content file.
     */
    private void persistCacheContentFile(Object[] contents) throws PersistentCacheException {
        System.currentTimeMillis();
        try {
            FileOutputStream fos = new FileOutputStream(m_cacheContentFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            ObjectOutputStream oos = new ObjectOutputStream(bos);
                
            oos.writeObject(contents);
            oos.flush();
            // flush pushes the data through both buffers to the file, and sync forces it to the
            // device before close. The update lock file is deleted only after this returns.
            fos.getFD().sync();
            fos.close();
        } catch (IOException e) {
            throw new PersistentCacheException(e.toString(), e);
        }
    }

    // persists the m_info in a CACHE_INFO file 
    private void persistCacheInfoFile() throws PersistentCacheException {
        try {
            FileOutputStream fos = new FileOutputStream(m_cacheInfoFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            ObjectOutputStream oos = new ObjectOutputStream(bos);
                
            // Same write-flush-sync sequence as persistCacheContentFile, applied to m_info.
            oos.writeObject(m_info);
            oos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (IOException e) {
            throw new PersistentCacheException(e.toString(), e);
        }
    }

   /*
    * @see com.bradetec.mf.framework.agent.cache.IConfigCache#getElementByLogicalName
    */
    @Override
    public IElement getElementByLogicalName(String path) throws CacheClosedException {
        m_cacheLock.readLock().lock();
        String storageName = null;
        String logicalName = null;
        try {
            try {
                // When the mapper throws NameMapperPathException, a String path object is taken as
                // the storage name and the exception's logical path is kept for the check below.
                // Any other object leaves storageName null, so the method returns null.
                storageName = m_logicalMap.logicalToStorage(path);
            } catch (NameMapperPathException elEx) {
                if (elEx.getMapperPathObject() instanceof String) {
                    storageName = (String) elEx.getMapperPathObject();
                }
                logicalName = elEx.getLogicalPath();
            }            
            if (storageName == null) {
                return null;
            }
            
            IElement el = getElement(storageName);

            // a logical name with components below the element is a request to
            // access the element that hides within a jar; therefore the
            // remaining logical path must be cached in case the jar is exploded
            if (el != null && logicalName != null) {
                // An expandable element gets the exception's logical path in its ARCHIVE_NAME
                // attribute, which getFileByLogicalName later strips from the requested path to
                // find the member. A non-expandable element, or a failed mark, yields null.
                if (isExpandable((Element) el)) {
                    try { 
                        Blob.markBlobState((Element) el, logicalName, "ARCHIVE_NAME");
                    } catch (Exception e) {
                        el = null;
                    }
                } else {
                    el = null;  // path too long
                }
            }
            
            return el;
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }

    public IBlob getFSBlob(String elementName, boolean forUpdate, int offset) throws PersistentCacheException {
        // Always throws; this cache does not serve blobs through this method.
        throw new PersistentCacheException("ConfigCache blobs do not contain logical names");
    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#getFileByLogicalName
     */
    @Override
    public File getFileByLogicalName(String path, boolean isNativeFile) throws CacheException, LatestVersionMissingException {
        File targetArchiveFile = null;
        String archiveFileName = null;
        validateOpen();
        // A native request can copy into native_libraries, so it runs as an update under the write
        // lock; other requests only take the read lock.
        if (isNativeFile) {
            startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
            m_cacheLock.writeLock().lock();
        } else {
            m_cacheLock.readLock().lock();
        }
        try {
            // get the latest version
            IElement element = getElementByLogicalName(path);
            if (element == null) {
                throw new LatestVersionMissingException("File is missing: " + path);
            } 
            // A blob still marked INCOMPLETE, for example while setBlobByLogicalNameInternal
            // writes a new one, is rejected like a missing file.
            if (Blob.isIncompleteBlob((IDirElement)element)) {
                throw new LatestVersionMissingException("File is incomplete: " + path);
            }

            String expandedArchiveName = getExpandedArchiveName(element); 
            // The expanded path is used only when the requested path differs from ARCHIVE_NAME,
            // that is, when it names a member inside the archive.
            boolean tryExpandedArchive = expandedArchiveName != null 
                && !expandedArchiveName.equals(path);

            File cachedFile = new File(getArchiveFileName(element.getIdentity()));
            // The archive for the exact identity must exist; unlike getAvailableFileByLogicalName,
            // no other version is considered.
            if (!cachedFile.exists()) {
                throw new LatestVersionMissingException("Latest file version not found: " + path);
            }
            
            // the target is the archive itself or a member of the expanded archive
            String targetArchiveFileName = null;
            archiveFileName = getArchiveFileName(element.getIdentity());
            
            if (!tryExpandedArchive) {
                targetArchiveFileName = archiveFileName;
            } else {
                String archiveMemberName = path.substring(expandedArchiveName.length());
                targetArchiveFileName = getExpandedFileName(element.getIdentity(), archiveMemberName);
            }
            targetArchiveFile = new File(targetArchiveFileName);
            // A missing member of an existing archive returns null instead of throwing.
            if (!targetArchiveFile.exists()) {
                return null;
            }

            // now make a copy in the native library directory, if necessary
            File nativeTarget = null;
            if (!isNativeFile) {
            	// Only non-native reads mark the archive in use here; native reads record their
            	// copy's size instead.
            	m_sizeManager.markInUse(getCanonicalPath(new File(archiveFileName)));
            } else {
                // Example: "/x/y/lib.so" targets "<root>/native_libraries/lib.so"; an existing
                // target is returned as is, without copying.
                nativeTarget = new File(m_cacheRootDir + NATIVE_LIBRARIES_DIR + path.substring(path.lastIndexOf("/")));
            }
            
            if ( isNativeFile && ! nativeTarget.exists() )  {
                File nativeLibDir = nativeTarget.getParentFile();
                if (!nativeLibDir.exists() && !nativeLibDir.mkdirs()) {
                     throw new PersistentCacheException("Failed to create local directory for native libraries: " + nativeTarget);
                }
                if (!nativeLibDir.canWrite()) {
                     throw new PersistentCacheException("Cannot write to local native Library directory for library: " + nativeTarget);
                }
                             
                copyFile(targetArchiveFile,nativeTarget);
                // enforce maximum cache size
                if (nativeTarget.exists()) {
                    m_sizeManager.addFile(getCanonicalPath(nativeTarget), nativeTarget.length());
                }
            }
        } catch (LatestVersionMissingException missing) {
            throw missing;
        } catch (Exception e) {
            // Every other failure, including directory-creation errors, surfaces as
            // LatestVersionMissingException with its cause attached.
            throw new LatestVersionMissingException(e.toString(), e);
        } finally {
            // The lock released matches the one taken above, as chosen by isNativeFile.
            if (isNativeFile) {
                m_cacheLock.writeLock().unlock();
                finishUpdateInternal(Thread.currentThread());
            } else {
                m_cacheLock.readLock().unlock();
            }
        }

        return targetArchiveFile;
    }
    
    /**
     * Copy the contents of one file into another.  
     * @param fromFile the file to copy; nothing is copied if it does not exist
     * @param toFile the target file which may exist
     * @throws Exception
     */
    private void copyFile(File fromFile, File toFile) throws Exception {

        // A missing source copies nothing and creates no target; an existing target is
        // overwritten.
        if (fromFile.exists())
        {

            BufferedInputStream fromBufStream = new BufferedInputStream(new FileInputStream(fromFile), 500000);
            BufferedOutputStream toBufStream = new BufferedOutputStream(new FileOutputStream(toFile), 500000);
            
            int readIn;
            readIn = fromBufStream.read();
            while( readIn != -1) {
                toBufStream.write(readIn);
                readIn = fromBufStream.read();
            }
            fromBufStream.close();
            toBufStream.close();
        }
    }
    
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCacheView#getElement
     */
    @Override
    public IElement getElement(String elementName) throws CacheClosedException {
        m_cacheLock.readLock().lock();
        try {
        	validateOpen();
            IElement element= (IElement) m_elements.get(elementName);
            if (element == null) {
                return null;
            } else {
                return element;
            }
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }
    
    @Override
    public boolean getInterestInDir(String dirName) throws CacheClosedException {
        m_cacheLock.readLock().lock();
        try {
        	validateOpen();
            return (m_directories.get(dirName) != null);
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }

    @Override
    public IElementIdentity getElementIdentity(String elementName) throws CacheClosedException {
        m_cacheLock.readLock().lock();
        try {
        	validateOpen();
            return ((IElement) m_elements.get(elementName)).getIdentity();
        } finally {
            m_cacheLock.readLock().unlock();
        }

    }
    
    @Override
    public IElement[] getAllElements() throws CacheClosedException {
        m_cacheLock.readLock().lock();
        try {
            validateOpen();
            Iterator<IDirElement> iterator = m_elements.values().iterator();
            // The array is sized from the map under the read lock, so its length matches the
            // number of values iterated.
            IElement[] elements = new IElement[m_elements.size()];
            int i = 0;
            
            while (iterator.hasNext()) {
                elements[i++] = iterator.next();
            }
            
            return elements;
        }
        finally{
            m_cacheLock.readLock().unlock();
        }
    }
    
    private EntityName validateName(String name){
    	EntityName nameE; 
    	// A name that fails to parse prints a stack trace and becomes an Error, not a checked
    	// exception.
    	try {
			nameE = new EntityName(name);
		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
    	return nameE;
    }

    @Override
    public IElement[] getAllElements(String dirName) throws CacheClosedException {
        m_cacheLock.readLock().lock();
           try{
        	  validateOpen();
        	  EntityName directory = validateName(dirName);
        	  Iterator<IDirElement> iterator = m_elements.values().iterator();
            ArrayList<IElement> result = new ArrayList<>();
            while( iterator.hasNext() ){
                IElement element = iterator.next();
                EntityName name = validateName(element.getIdentity().getName());
                // EntityName.isParent decides membership; an element name that fails to parse
                // raises Error through validateName.
                if ( directory.isParent(name) ) // use Path parsing utilities for name comparison.
                	result.add(element);
            }
            IElement[] elements = new IElement[result.size()];
            for( int i = 0 ; i < result.size() ; i++ )
              elements[i] = result.get(i);
            return elements;
        }
        finally{
            m_cacheLock.readLock().unlock();
        }
    }

    @Override
    public IElementIdentity[] getAllIdentities(ArrayList<String> excludeList) throws CacheClosedException {
        m_cacheLock.readLock().lock();
        try {
            validateOpen();
            // collects the IDs that are not excluded
            ArrayList<IElementIdentity> elementsIdsList = new ArrayList<>();   
            // getAllElements takes the read lock again, which ReentrantReadWriteLock allows for
            // the thread already holding it.
            IElement[] elements = getAllElements();
            IElementIdentity[] ids = new IElementIdentity[elements.length];
                
            for (int i=0; i<elements.length; i++) {
                // Exclusion matches on storage names; a null list excludes nothing.
                if (excludeList == null || !excludeList.contains(elements[i].getIdentity().getName())) {
                    elementsIdsList.add(elements[i].getIdentity());
                }
            }
            return elementsIdsList.toArray(new IElementIdentity[elementsIdsList.size()]);
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }
    
    @Override
    public String[] getAllInterestDirs() throws CacheClosedException {
        m_cacheLock.readLock().lock();
        try {
            validateOpen();
            Object[] dirs = m_directories.keySet().toArray();
            String[] result = new String[dirs.length];
            for (int i = 0; i < dirs.length; ++i) {
                result[i] = (String) dirs[i];
            }
            return result;
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }
 
    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#setDSBackupVersion(java.lang.Long)
     */
    @Override
    public void setDSBackupVersion(Long backupVersion) throws PersistentCacheException {
        // The stored value is compared first, and cache_info is rewritten only when it changes,
        // e.g. setting 7 twice writes once.
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();
        try {
            Long currentVersion = m_info.get(DS_BACKUP_VERSION_ATT);
            if (currentVersion == null || !currentVersion.equals(backupVersion)) {
                m_info.put(DS_BACKUP_VERSION_ATT, backupVersion);
                
                if (m_isPersistentCache) {
                    // The update transaction started above creates the update lock file so that a
                    // crash while writing cache_info is detected.
                    persistCacheInfoFile();
                }
            }
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }

    /**
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#getDSBackupVersion()
     */
    @Override
    public Long getDSBackupVersion() {
        m_cacheLock.readLock().lock();
        
        try {
            // Null when no backup version was ever set, or when cache_info was missing at
            // start-up.
            return m_info.get(DS_BACKUP_VERSION_ATT);
        } finally {
            m_cacheLock.readLock().unlock();
        }
    }

    /**
     * Rename all descendant elements whose logical path starts with the old path
     * @see com.bradetec.mf.framework.agent.cache.IConfigCache#rename(java.lang.String, java.lang.String)
     */
    @Override
    public String[] rename(String oldPath, String newPath) throws CacheClosedException, PersistentCacheException {
        startUpdateInternal(Thread.currentThread()); // throws PersistentCacheException
        m_cacheLock.writeLock().lock();

        try {
            String[] paths = null;
            // The mapper returns the renamed paths. Elements keep their storage names; only the
            // logical map changes and is marked for rewriting.
            paths = m_logicalMap.rename(oldPath, newPath);

            m_cacheContentIsDirty = true;

            return paths;
        } finally {
            m_cacheLock.writeLock().unlock();
            finishUpdateInternal(Thread.currentThread());
        }
    }
    
    /**
     * Registers the updater thread and creates the update lock file;
     * synchronizes on m_cacheUpdateLockFile.
     */
    private void startUpdateInternal(Thread updater) throws PersistentCacheException {
        // The in-memory cache skips all update tracking.
        if (!m_isPersistentCache) {
            return;
        }
        
        synchronized (m_cacheUpdateLockFile) {
            // A thread already in the set leaves it unchanged, and a single finishUpdateInternal
            // for that thread removes it.
            m_updaters.add(updater);
            
            // wake up a waiting AsyncContentUpdater
            m_cacheUpdateLockFile.notifyAll();

            // Only the first updater creates the lock file, and only when no content write is
            // pending, since a pending writer already keeps the file in place.
            try {
                // a running AsyncContentUpdater implies the presence of the m_cacheUpdateLockFile
                if (m_updaters.size() == 1 && m_asyncContentUpdater == null) {
                    m_cacheUpdateLockFile.createNewFile();
                }
            } catch (IOException e) {
                throw new PersistentCacheException("Failed to create update lock: " + e.getMessage(), e);
            }

            // Every updater calls lock on m_updaterLock; the matching unlock comes from
            // finishUpdateInternal or from AsyncContentUpdater.
            m_updaterLock.lock();
        }
    }

    private void finishUpdateInternal(Thread updater) throws PersistentCacheException {
        if (!m_isPersistentCache) {
            return;
        }
        
        synchronized (m_cacheUpdateLockFile) {
            m_updaters.remove(updater);
            
            // When the last updater leaves with dirty content, AsyncContentUpdater is started and
            // later deletes the lock file and unlocks. With clean content and no writer, both are
            // released here.
            if (m_updaters.isEmpty()) {
                if (m_cacheContentIsDirty && m_asyncContentUpdater == null) {
                    m_asyncContentUpdater = new AsyncContentUpdater();
                    m_asyncContentUpdater.start();
                }
                
                if (m_asyncContentUpdater == null) {
                    m_cacheUpdateLockFile.delete();
                    m_updaterLock.unlock();
                }
            }

            // A failed background write surfaces here as an exception for whichever updater
            // finishes next; the error is cleared once it has been reported.
            if (m_storageError != null) {
                // The exception goes to whichever updater finishes next, even if its own work
                // succeeded.
                PersistentCacheException persistentCacheException = new PersistentCacheException(m_storageError);
                m_storageError = null;
                throw persistentCacheException;
            }
        }
    }

    /**
     * Overload taking a path string.
     */
    public static void cleanupCorruptCache(String cacheDirPath, ILogger logger) {
        cleanupCorruptCache(new File(cacheDirPath), logger);
    }
    
    /**
     * Deletes a cache directory only when no process holds its cache.lock and the update lock file
     * is present; a locked or healthy cache is left alone.
     */
    public static void cleanupCorruptCache(File cacheDir, ILogger logger) {
        // verify the cache exists
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return;
        }

        // if the cache is not locked, delete it
        LockFile cacheLockFile = new LockFile(cacheDir.getAbsolutePath() + File.separatorChar + CACHE_LOCK_FILE);
            
        // Locking and immediately unlocking only checks whether another process owns the cache.
        if (!cacheLockFile.lock()) {
            // cache is locked
            return;
        } else {
            cacheLockFile.unlock();
        }
        
        File cacheUpdateLockFile = new File(cacheDir, UPDATE_LOCK_FILE);
        // make sure cache is corrupt
        if (cacheUpdateLockFile.exists()) {
            logger.logMessage("Corrupt cache found, cleanup initiated...", 2);
                
            deleteCacheDir(cacheDir);
            
            logger.logMessage("...cache cleanup complete", 2);
        }
    }
    
    private static void deleteCacheDir(File dir) {
        // Depth-first: children are deleted first, then the directory itself; failed deletes are
        // not reported.
        File[] files = dir.listFiles();
        
        // delete each file in this directory
        for (int i=0; i<files.length; i++) {
            if (files[i].isDirectory()) {
                deleteCacheDir(files[i]);
            } else {
                // don't check status of delete attempts since
                // if there is an error, the cache is still illegal
                files[i].delete();
            }
        }
        
        dir.delete();
    }
    
    /**
     * Background writer started by finishUpdateInternal. It holds the m_cacheUpdateLockFile
     * monitor except inside wait, so update starts and finishes block while the snapshot is copied
     * and serialized.
     */
    private final class AsyncContentUpdater extends Thread {
        private AsyncContentUpdater() {
            super("Cache Content Updater");
        }

        @Override
        public void run() {
            synchronized (m_cacheUpdateLockFile) {
                // The write begins only after ten consecutive wake-ups find no active updater.
                // Each wait lasts at most 100 ms and is cut short by startUpdateInternal's
                // notifyAll; any active updater resets the count to 10, so ongoing updates
                // postpone the write.
                int i = 10;
                while (i > 0) {
                    try {
                        // allow the other threads to acquire the lock
                        m_cacheUpdateLockFile.wait(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    
                    if (m_updaters.size() != 0) {
                        i = 10;
                    } else {
                        --i;
                    }
                }
                
                Iterator iterator = null;
                HashMap<String, String> directories = null;
                LogicalStorageNameMapper logicalMap = null;
                
                // The snapshot is cloned under the read lock so no writer changes the maps
                // mid-copy; the disk write then works only from the clones.
                m_cacheLock.readLock().lock();
                
                try {
                    // make a copy of the cache objects that this thread will write to disk
                    iterator = ((HashMap) m_elements.clone()).entrySet().iterator();
                    directories = (HashMap<String, String>) m_directories.clone();
                    logicalMap = (LogicalStorageNameMapper) m_logicalMap.clone();
                } finally {
                    m_cacheLock.readLock().unlock();
                }
                
                HashMap elements = new HashMap();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    
                    // Each element is replaced by createHeaderClone with dontWriteAttributes(true)
                    // set before serialization. The constructor later reattaches the loaded copies
                    // to the element cache.
                    Element element = ((Element) entry.getValue()).createHeaderClone();
                    element.dontWriteAttributes(true);
                    elements.put(entry.getKey(), element);
                }
                
                Object[] cacheContent = { elements, directories, logicalMap };
                
                // Cleared before writing; the finally block sets it again if the write fails.
                m_cacheContentIsDirty = false;
                
                // write the copied cache objects to disk
                boolean written = false;
                try {
                    persistCacheContentFile(cacheContent);
                    written = true;
                } catch (PersistentCacheException e) {
                    // storageError records the message for the next finishUpdateInternal and then
                    // throws Error; on failure the update lock file stays in place.
                    storageError(e.toString());
                } finally {
                    // Clearing the writer reference lets finishUpdateInternal start a new writer
                    // later. After a failed write the update lock file stays, so a restart reports
                    // the cache as corrupt.
                    m_asyncContentUpdater = null;
                    if (written) {
                        m_cacheUpdateLockFile.delete();
                    } else {
                        // the content is still to be written: a later updater starts a new write
                        m_cacheContentIsDirty = true;
                    }
                    // This unlock matches the one finishUpdateInternal skipped while the writer
                    // was pending.
                    m_updaterLock.unlock();
                }
            }
        }
    }

    /**
     * No-op in the in-memory cache and after close.
     */
    private void createBatch() {
        if (m_elementCache == null)
            return;
        m_elementCache.createBatch();
    }

    /**
     * Passes the batch outcome to the element cache; a no-op when it is null.
     */
    private void saveBatch(boolean ok) {
        if (m_elementCache == null)
            return;
        m_elementCache.saveBatch(ok);
    }
    
    /**
     * Records the message for the next finishUpdateInternal and throws Error, which ends the
     * writer thread after its finally block has run.
     */
    private void storageError(String msg) {
        m_storageError = msg;
        throw new Error(msg);
    }
    
    /**
     * Falls back to the absolute path when canonicalization fails, so callers never see an
     * exception from it.
     */
    static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            return file.getAbsolutePath();
        }
    }
    
    /**
     * Scans _MFArchive at construction into a set sorted by directory, base name, timestamp and
     * version. It then walks neighbouring entries and deletes the older of two archives with the
     * same base name in the same directory.
     */
    class ObsoleteArchiveRemover {
        private File m_archiveDir;
        private TreeSet<ArchiveFile> m_set = new TreeSet<>();
        
        ObsoleteArchiveRemover(File cacheRoot) {
            m_archiveDir = new File(cacheRoot, "_MFArchive");
            
            if (m_archiveDir.exists()) {
                // A directory whose name holds two dots is treated as an expanded archive and not
                // entered; other directories are searched recursively.
                findArchives(m_set, m_archiveDir);
            }
        }

        void doCleanup() throws PersistentCacheException {
            if (!m_archiveDir.exists()) {
                return;
            }
            // The cleaner lock is held for the walk; with fewer than two archives there is nothing
            // to compare, so it is released at once.
            m_archiveCleanerLock.lock();
            if (m_set.size() < 2) {
                m_archiveCleanerLock.unlock();
                return;
            }
            
            Iterator<ArchiveFile> iterator = m_set.iterator();

            File previousFile = null;
            File previousDir = null;
            
            // Each entry is compared with the previous survivor. After a delete, the set has
            // changed, so a fresh iterator is taken and the walk restarts from the first entry.
            File currentFile = (File) iterator.next();
            File currentDir = currentFile.getParentFile();

            while (iterator.hasNext()) {
                try {
                    previousFile = currentFile;
                    currentFile = (File) iterator.next();
                    
                    if (currentFile.equals(previousFile)) {
                        continue;
                    }
                    previousDir = currentDir;
                    currentDir = currentFile.getParentFile();
                    
                    // Only files in the same directory are compared, and their base names, the
                    // text after "<timestamp>.<version>.", must also match.
                    if (!currentDir.equals(previousDir)) {
                        continue;
                    }
                    String prevFullFileName = previousFile.getName();
                    int prevFirstDotPos = prevFullFileName.indexOf('.');
                    int prevSecondDotPos = prevFullFileName.indexOf('.', prevFirstDotPos + 1);
                    String previousFileName = prevFullFileName.substring(prevSecondDotPos + 1);
                    
                    String curFullFileName = currentFile.getName();
                    int curFirstDotPos = curFullFileName.indexOf('.');
                    int curSecondDotPos = curFullFileName.indexOf('.', curFirstDotPos + 1);
                    String currentFileName = curFullFileName.substring(curSecondDotPos + 1);
                    
                    if (currentFileName.equals(previousFileName)) {
                        File obsoleteFile = null;

                        // get values from file name
                        long curTimestamp = Long.parseLong(curFullFileName.substring(0, curFirstDotPos));
                        long prevTimestamp = Long.parseLong(prevFullFileName.substring(0, prevFirstDotPos));
                        
                        // Example: for "5.2.c.sar" and "7.1.c.sar" in one directory, 7 > 5 deletes
                        // "5.2.c.sar". With equal timestamps the lower version goes, and equal
                        // timestamp and version delete nothing. When the earlier entry survives,
                        // currentFile and currentDir are set back to it so it is compared next.
                        if (curTimestamp > prevTimestamp) {
                            obsoleteFile = previousFile;
                        } else if (prevTimestamp > curTimestamp) {
                            obsoleteFile = currentFile;
                            currentFile = previousFile;
                            currentDir = previousDir;
                        } else {
                            int curVersion = Integer.parseInt(curFullFileName.substring((curFirstDotPos + 1), curSecondDotPos));
                            int prevVersion = Integer.parseInt(prevFullFileName.substring((prevFirstDotPos + 1), prevSecondDotPos));
                            
                            if (curVersion > prevVersion) {
                                obsoleteFile = previousFile;
                            } else if (prevVersion > curVersion) {
                                obsoleteFile = currentFile;
                                currentFile = previousFile;
                                currentDir = previousDir;
                            }
                            
                        }
                        
                        if (obsoleteFile != null && obsoleteFile.exists()) {
                            deleteArchivedFile(obsoleteFile);
                            m_set.remove(obsoleteFile);
                            iterator = m_set.iterator();
                        }
                    }
                } catch (PersistentCacheException cacheE) {
                    throw cacheE;
                } catch (Exception e) {
                    throw new PersistentCacheException("Exception thrown while cleaning obsolete cache files: " + e.toString(), e);
                }
            }
            m_archiveCleanerLock.unlock();
        }
        
        private void deleteArchivedFile(File deleteThis) throws PersistentCacheException {
        	// Sizes are handed back to the size manager for the directory and for each file inside
        	// it before deletion; delete results are not checked.
        	m_sizeManager.addRoom(deleteThis);
            if (deleteThis.isDirectory()) {
                File[] files = deleteThis.listFiles();
                
                for (int i=0; i<files.length; i++) {
                    deleteArchivedFile(files[i]);
                }
                deleteThis.delete();
            } else {
                deleteThis.delete();
            }
        }
        
        /**
         * Plain files are added as archives wherever they are found, while directories are either
         * added whole or searched.
         */
        private void findArchives(Set<ArchiveFile> set, File dir) {
            File[] files = dir.listFiles();
            
            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    if (hasTimestampVersion(files[i])) {
                        set.add(new ArchiveFile(files[i]));
                    } else {
                        findArchives(set, files[i]);
                    }
                } else {
                    set.add(new ArchiveFile(files[i]));
                }
            }
        }
         
        /**
         * True when the name contains at least two dots, e.g. "5.2.c.sar"; this tells expanded
         * archive directories apart from ordinary path directories.
         */
        private boolean hasTimestampVersion(File checkFile) {
            String fileName = checkFile.getName();
            
            int firstDot = fileName.indexOf(".");

            if (firstDot == -1) {
                return false;
            }
            
            int secondDot = fileName.indexOf(".", (firstDot + 1));
            
            if (secondDot == -1) {
                return false;
            }

            return true;
        }
    }
    
    /**
     * Orders archive files by parent directory, then base name ignoring case, then timestamp, then
     * version, so the TreeSet places versions of one file next to each other from oldest to
     * newest.
     */
    private static final class ArchiveFile extends File {
        private ArchiveFile(File file) {
            super(file.getAbsolutePath());
        }
        
        @Override
        public int compareTo(File file) {
            // Files in different directories are ordered by their parent paths before any name
            // parsing.
            int compare = super.getParentFile().compareTo(file.getParentFile());
            
            if (compare != 0) {
                return compare;
            }
            
            int posntimestamp = 0;
            int posnversion = 0;
            String thisArchive = super.getName();
            posntimestamp = thisArchive.indexOf('.');
            posnversion = thisArchive.indexOf('.', posntimestamp + 1);
            long thisTimestamp = Long.parseLong( thisArchive.substring(0, posntimestamp) );
            int thisVersion = Integer.parseInt(thisArchive.substring((posntimestamp + 1), posnversion));
            thisArchive = thisArchive.substring(posnversion + 1);
            
            String otherArchive = file.getName();
            posntimestamp = otherArchive.indexOf('.');
            posnversion = otherArchive.indexOf('.', posntimestamp + 1);
            long otherTimestamp = Long.parseLong( otherArchive.substring(0, posntimestamp) );
            int otherVersion = Integer.parseInt(otherArchive.substring((posntimestamp + 1), posnversion));
            otherArchive = otherArchive.substring(posnversion + 1);
            
            compare = thisArchive.compareToIgnoreCase(otherArchive);
            
            if (compare != 0) {
                return compare;
            }
            
            if (thisTimestamp > otherTimestamp) {
                return 1;
            }
            if (thisTimestamp < otherTimestamp) {
                return -1;
            }
            if (thisVersion > otherVersion) {
                return 1;
            }
            
            return -1;
        }
    }
}
