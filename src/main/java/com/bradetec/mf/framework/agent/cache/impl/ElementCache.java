package com.bradetec.mf.framework.agent.cache.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.IElementCache;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;

import java.util.ArrayList;

/**
 * The Element cache permits an Element's attributes to be saved in a local
 * cache. In theory this offers greater performance and increased resilience.
 */

public final class ElementCache implements IElementCache
{
    /**
     * Stored in the version element at creation; a reopened cache whose stored value differs is
     * rejected with PersistentCacheException.
     */
    private static final int        CACHE_STRUCTURE_VERSION             = 4;
    private static final String     SYSTEM_DIRECTORY_PATH               = "/_MFSystem";

    private static final String     VERSION_ELEMENT                     = "version";
    private static final String     VERSION_ELEMENT_PATH                = SYSTEM_DIRECTORY_PATH + "/" + VERSION_ELEMENT;

    public static final int         CACHE_MAX_SIZE_DEFAULT              = 10000000;
    public static final int         CACHE_MAX_SIZE_MINIMUM              = 5000000;

    private IContainer              m_container;
    private ContentCache            m_cache;
    private IStorage                m_storage;

    private ArrayList               m_newBatch                          = null;
    private ArrayList               m_deletedBatch                      = null;

    private static EntityName       VERSION_ELEMENT_ENTITY_NAME         = null;
    private static EntityName       SYSTEM_DIRECTORY_PATH_ENTITY_NAME   = null;

    /**
     * The entity names are built once; a ConfigException here becomes an Error, so the class
     * cannot load with bad fixed paths.
     */
    static
    {
        try
        {
            VERSION_ELEMENT_ENTITY_NAME         = new EntityName(VERSION_ELEMENT_PATH);
            SYSTEM_DIRECTORY_PATH_ENTITY_NAME   = new EntityName(SYSTEM_DIRECTORY_PATH);
        }
        catch (ConfigException e)
        {
        	e.printStackTrace();
            throw new Error(e.toString(), e);
        }
    }


    /**
     * Creates a cache with no persistent storage.
     * 
     * @param	container		Container.
     */
    public ElementCache(IContainer container)
    {
        m_container = container;
        m_storage = null;

        // Without storage, every miss falls through to the container, or yields null when there is
        // no container.
        m_cache = new ContentCache(CACHE_MAX_SIZE_DEFAULT);
    }

    /**
     * Creates a cache.
     * 
     * @param	container		Container.
     * @param	hostDirectory	Host directory for persistent storage. The local configuration
     *							cache will be stored in a subdirectory "content" of the host
     *							directory. (A subdirectory permits the content to be
     *							stored in a sibling of something else in the host directory.)
     * @param	password		Password to protect sensitive information.
     * @throws PersistentCacheException	The host directory already contains
     *									another version's cache.
     */
    public ElementCache(IContainer container,
                        String hostDirectory,
                        String password)
                                    throws  PersistentCacheException
    {
        m_container = container;
        try
        {
            m_storage = new FSStorage(hostDirectory,
                                      "content",
                                      "data",
                                      password,
                                      false);
        }
        catch (StorageException e)
        {
            // When a container exists this logs and asks it to shut down instead of throwing, so
            // the cache then continues without persistent storage.
            storageError("Failed to open persistent cache", e);
            m_cache = new ContentCache(CACHE_MAX_SIZE_DEFAULT);
            return;
        }
        try
        {
            // The system directory must exist before the version element can be read or written
            // inside it.
            if (!m_storage.directoryExists(SYSTEM_DIRECTORY_PATH_ENTITY_NAME))
            {
                m_storage.createDirectory(SYSTEM_DIRECTORY_PATH_ENTITY_NAME);
            }
            IDirElement versionElement = m_storage.getElement(VERSION_ELEMENT_ENTITY_NAME);
            // A missing version element means a fresh content directory, so the current structure
            // version is written to it.
            if (versionElement == null)
            {
                //
                //  This occurs when the cache content directory is first created.
                //
                versionElement = ElementFactory.createElement(VERSION_ELEMENT_PATH,
                                                              "version",
                                                              "2.0");
                IAttributeSet attributes = versionElement.getAttributes();
                attributes.setIntegerAttribute("VERSION", new Integer(CACHE_STRUCTURE_VERSION));
                m_storage.setElement(VERSION_ELEMENT_ENTITY_NAME, (IDirElement) versionElement.doneUpdate(), true);
            }
            else
            {
                //
                //  This occurs when the cache is restarted. Its version must match
                //  the version of the software.
                //
                IAttributeSet attributes = versionElement.getAttributes();
                Integer dsVersion = (Integer) attributes.getAttribute("VERSION");
                // Any other stored version is refused instead of read, since its layout may
                // differ.
                if (dsVersion.intValue() != CACHE_STRUCTURE_VERSION)
                {
                    throw new PersistentCacheException(
                                  "The cache version mismatches the "
                                + " version of the software.\n"
                                + "Storage version is: " + dsVersion 
                                + ". Software version is: " + CACHE_STRUCTURE_VERSION
                                + ".");
                }
            }
        }
        catch (StorageException e)
        {
            throw new PersistentCacheException(e.toString(), e);
        }
        catch (ReadOnlyException e)
        {
            throw new Error(e.toString(), e);
        }
        catch (AttributeSetTypeException e)
        {
            throw new Error(e.toString(), e);
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString(), e);
        }

        m_cache = new ContentCache(CACHE_MAX_SIZE_DEFAULT);
    }


	/**
	 * Every element returned is put in the memory cache, not just the wanted one. Null is
	 * returned, and the element marked deleted, when nothing came back or the match is a different
	 * entity.
	 */
	private IAttributeSet getStoredAttributes(IDirElement[]	stElements,
											  Element		element)
    {
        IElementIdentity wantedElementID    = element.getIdentity();
        String           wantedElementName  = wantedElementID.getName();

        // no stored elements at all: mark as deleted
        if( stElements == null || stElements.length == 0 ) {
            
            element.setDeleted();
            return null;
        }

        IDirElement  targetElement = null;

        for (int i = 0; i < stElements.length; i ++ )
        {

            String elementName = stElements[i].getIdentity().getName();
            IAttributeSet attributes = stElements[i].getAttributes();
            m_cache.put(elementName,
                        attributes,
                        ((AttributeSet) attributes).estimateSize());
            if (elementName.equals(wantedElementName))
                targetElement = stElements[i];
        }


        // A name match alone is not enough; equalEntity must hold too, otherwise a same-named
        // replacement would be taken for this element.
        if(targetElement == null
        || !targetElement.getIdentity().equalEntity(wantedElementID) )
        {
            //
            //    the controller actually deleted the file, mark as deleted.
            //
            element.setDeleted();
            return null;
        }
        else
        {
            return targetElement.getAttributes();
        }
    }


    /**
     * Gets attributes for an Element.
     * 
     * @param	element				Element.
     * @return						The attributes (null if not in the cache).
     */
    @Override
    public synchronized IAttributeSet getAttributes(final Element element)
    {
        IElementIdentity elementIdentity = element.getIdentity();
        String elementName = elementIdentity.getName();
        // Memory first, then persistent storage, then the container; the first source that answers
        // decides, even when it marks the element deleted.
        IAttributeSet result = (IAttributeSet) m_cache.get(elementName);
        if (result != null)
        {
            return result;
        }
        if (m_storage != null)
        {
            //
            //  First try for attributes in the persistent storage.
            //
            try
            {
                 // A storage answer is final; the container is not asked even when the element
                 // comes back as deleted.
                 return getStoredAttributes(m_storage.getElements(new EntityName(elementName)), element);
            }
            catch (ConfigException e)
            {
                throw new Error("Cache configuration failure", e);
            }
            catch (StorageException e)
            {
            	storageError("Storage failure", e);
            }
        }

        //
        //  If the cache has not supplied the attributes then ask the controller.
        //
        IDirElement[] dsElement = null;                                   /* The controller's copy of attributes. */

        if (m_container != null)
        {
            // The container's answer is wrapped in a one-entry array so the same matching and
            // deletion rules apply.
            dsElement = new IDirElement[] {(IDirElement) m_container.getConfigurationFromDS(elementName)};
        	return getStoredAttributes (dsElement, element);
        }

        //
        //  There is no controller to ask.
        //
        return null;
    }


    /**
     * Saves attributes in the cache.
     *
     * @param element		The element whose attributes are to be saved.
     */
    @Override
    public synchronized void storeAttributes(final Element element)
    {
        AttributeSet attributes = (AttributeSet) element.getAttributes();
        if (m_storage != null)
        {
            //
            //  Save the attributes permanently. If there is an ongoing batch then
            //  create the file later.
            //
            if (m_newBatch == null)
            {
                try
                {
                    m_storage.setElement(new EntityName(element.getIdentity().getName()), element, true);
                }
                catch (ConfigException e)
                {
                    throw new Error("Cache configuration failure", e);
                }
                catch (StorageException e)
                {
                	storageError("Storage failure", e);
                }
            }
            else
            {
                m_newBatch.add(element);
            }
        }

        //
        //  Permanent storage is complete, let's get those attributes
        //  into our cache. Note that the attribute set may be large and
        //  complex, so we provide an estimate of its size to help the
        //  cache maintain its cap on size.
        //
        m_cache.put(element.getIdentity().getName(),
                    attributes,
                    attributes.estimateSize());
    }


    /**
     * Removes an Element from the cache.
     * 
     * @param elementName	Name of the Element to remove.
     */
    @Override
    public synchronized void removeAttributes(String elementName)
    {
        if (m_storage != null)
        {
            //
            //  First destroy the file. If we are in a batch then we should record that
            //  rather than destroying the file.
            //
            try
            {
                // During a batch the delete is deferred, but the memory entry is still removed at
                // once below.
                if (m_deletedBatch == null)
                {
                    m_storage.deleteElement(new EntityName(elementName));
                }
                else
                {
                    m_deletedBatch.add(new EntityName(elementName));
                    for (int i = m_newBatch.size() - 1; i >= 0; i--)
                    {
                        if (((Element) m_newBatch.get(i)).getIdentity().getName().equals(elementName))
                        {
                            m_newBatch.remove(i);
                        }
                    }
                }
            }
            catch (ParentDirDoesNotExistException e)
            {
                throw new Error("Cache directory does not exist", e);
            }
            catch (ConfigException e)
            {
                throw new Error("Cache configuration failure", e);
            }
            catch (StorageException e)
            {
            	storageError("Storage failure", e);
            }
        }

        //
        //  The file is destroyed, now remove from the memory-based cache.
        //
        m_cache.remove(elementName);
    }


    /**
     * Adjusts the maximum size of the ElementCache. If the new size allows
     * fewer bytes of storage than consumed by all items in the cache, then
     * remove items from the cache (using the LRU algorithm).
     * 
     * @param newSize 	The new maximum size of the cache, in bytes.
     */
    @Override
    public synchronized void adjustSize(int newSize)
    {
        m_cache.adjustSize(newSize);
    }


    /**
     * Without a container there is no way to shut down, so an Error is thrown; with one, the
     * container is shut down and this method returns normally.
     */
    private void storageError(String message, StorageException e)
    {
    	// storage failure is fatal

        if(m_container == null) {

        	throw new Error(message, e);
        }else {

        	m_container.logMessage(null, "Storage failure, trace follows...", e, 1);

        	m_container.logMessage(
        			null, 
					"If the persistent cache appears to be corrupt then " +
					"the problem can be fixed by deleting the persistent " +
					"cache directory.",
					3
        			);

    		m_container.shutdown(7);
        }
    }


    /**
     * Begins a batch of commits. When a batch is in progress, saving and deletion
     * attempts are logged but not actually performed until saveBatch() is called.
     * This permits the internal file structure of the cache to be reorganised
     * without impairing transactional integrity (the order of commitst does not
     * actually do anything in this case but be consistent).
     * 
     * <p>The batch is also intended to improve performance by causing writes to
     * be cached in memory and then written all at once when the batch is
     * committed. For a similar reason the restriction of the MemCache has been
     * removed while a batch is in progress; only restore it once the batch has
     * been completed and extra space has been freed.
     */
    void createBatch()
    {
        if (m_storage == null)
        {
            return;
        }
        // Batches cannot nest; a second createBatch before saveBatch throws.
        if (m_newBatch != null)
        {
            throw new IllegalStateException();
        }
        if (m_deletedBatch != null)
        {
            throw new IllegalStateException();
        }
        m_newBatch = new ArrayList();
        m_deletedBatch = new ArrayList();

        // The memory cache may grow past its cap until saveBatch restores the limit.
        m_cache.suspendSizeLimit();
    }


    /**
     * Marks the end of a batch. Changes made during the batch are made
     * permanent if and only if <code>ok</code> is true. 
     * 
     * @param ok	If true, the batch successfully finished.
     */
    synchronized void saveBatch(boolean ok)
    {
        if (m_storage == null)
        {
            return;
        }

        //
        //  We no longer require restriction on the amount of space that
        //  the MemCache can use, and we need to allow the cache to shrink
        //  if it had been allowed to grow unduly.
        //
        m_cache.restoreSizeLimit();
        // The limit is restored and enforced before the state checks, so even a rejected or failed
        // batch shrinks the cache.
        m_cache.adjustSize();

        if (m_newBatch == null)
        {
            throw new IllegalStateException();
        }
        if (m_deletedBatch == null)
        {
            throw new IllegalStateException();
        }
        if (!ok)
        {
            // Discarding only drops the queued writes; entries already put in the memory cache
            // during the batch stay there.
            m_newBatch = null;
            m_deletedBatch = null;
            return;
        }

        //
        //  Getting here means we are committing a cache operation. That involves
        //  changes to the files in the cache.
        //
        IDirElement[] newElements = new IDirElement[m_newBatch.size()];
        m_newBatch.toArray(newElements);
        EntityName[] deletedElements = new EntityName[m_deletedBatch.size()];
        m_deletedBatch.toArray(deletedElements);

        try
        {
            // Deletes go before writes, so an element deleted and then stored in one batch ends up
            // present.
            m_storage.deleteElements(deletedElements);
            m_storage.setElements(newElements, true);
        }
        catch (StorageException e)
        {
        	storageError("Storage failure", e);
        }
        // Cleared even after a storage failure, so a later createBatch is allowed.
        m_newBatch = null;
        m_deletedBatch = null;
    }
}
