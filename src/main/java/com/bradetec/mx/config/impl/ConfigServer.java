package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminNotifications;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemNotifications;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigChangeFilter;
import com.bradetec.mx.config.IConfigChangeListener;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ConfigServer implements IConfigServer {

    /**
     * Only a "debug.cl" system property equal to "true", in any letter case, turns on the stderr
     * output of debugPrintln and dumpCache; any other value or no property leaves it off.
     */
    protected static final boolean DEBUG = 
        System.getProperty("debug.cl", "false").equalsIgnoreCase("true");
    /**
     * Null means not connected: the no-argument constructor never sets it, and close or a failed
     * constructor clears it, so each method that checks it throws a not-connected
     * ConfigServiceException.
     */
    protected IDirectoryFileSystemService m_ds = null; // Directory service
    /**
     * A non-null dispatcher is exactly what isListening reports, and it is only created by
     * registerElementChangeListener when the service supports file-system notifications.
     */
    private ConfigChangeDispatcher m_configChangeDispatcher = null;
    private IElementChangeHandler m_typeChangeHandler = null;
    /**
     * Types are cached under their name plus version, so the same type name with two versions
     * occupies two entries.
     */
    protected Cache m_typeCache = new Cache();
    /**
     * Elements are cached under their name with the empty string as version; every lookup, add and
     * remove in this class uses that same empty version.
     */
    protected Cache m_elementCache = new Cache();
    /**
     * Set by connect and connectTransacted on the child server; a cache-only type lookup that
     * misses here asks this parent, and close clears it.
     */
    protected IConfigServer m_parent = null;
    /**
     * Final and assigned in each constructor; it is passed as the second argument of the directory
     * reads and copied into servers created by connect.
     */
    protected final boolean m_writeable;
    
    /**
     * Makes close run its work only once; later calls do nothing.
     */
    protected boolean m_closed = false;
    
    protected boolean m_filterDefaults = true;
    
    /**
     * Maps element name (null meaning all elements) to a map from listener to the set of its
     * ListenerRegistration objects; every access synchronizes on this map.
     */
    protected Map m_listeners = new HashMap();

    /**
     * With no service, every method that checks for a connection throws not-connected, and the
     * server reports itself read-only.
     */
    public ConfigServer() {
        // Lets subclasses skip the connection setup.
        m_writeable = false;
    }

    public ConfigServer(IDirectoryFileSystemService ds, boolean writeable)
        throws ConfigServiceException
    {
        // Listening defaults to on, so the change handlers get registered.
        this(ds, writeable, true);
    }
    
    public ConfigServer(IDirectoryFileSystemService ds, boolean writeable, boolean listen)
        throws ConfigServiceException
    {

        // The type operations cast the service to IDirectoryAdminService, so a service without
        // that interface is refused before anything is stored.
        if ( !(ds instanceof IDirectoryAdminService) ) {
            throw new ConfigServiceException("cs-connect-failed");
        } 
        
        try {
            m_ds = ds;
            m_writeable = writeable;
            // With listen false no handlers are registered, so isListening stays false and servers
            // made by connect inherit that.
            if (listen) {
                registerElementChangeListener(); 
            }
        } catch (ConfigServiceException e) {
            // A ConfigServiceException passes through unchanged; any other failure clears the
            // service reference so the half-built server counts as not connected.
            throw e;
        } catch (Exception e) {
            m_ds = null;
            throw new ConfigServiceException("cs-connect-failed", e);
        }
    }
    
    protected void finalize() throws Throwable {
        // Only logs when debugging is enabled; it releases nothing.
        debugPrintln("finalize");
        super.finalize();
    }

    /* Basic */
    
    public void close() throws ConfigServiceException {
        // Closing without an argument also unregisters the change handlers from the service.
        close(true);
    }
        
    /**
     * Only the first call does anything. With unregister false the handlers stay registered with
     * the service even though this server drops its reference to it.
     */
    public void close(boolean unregister) throws ConfigServiceException {
        if (!m_closed) {    
            m_closed = true;
            synchronized (this) {
                debugPrintln("close");

                // Unregistration has to run before the service reference is cleared, because it
                // reaches the service through that reference.
                if (unregister) {
                    unregisterElementChangeListener();
                }
                m_ds = null;
                m_parent = null;
            }
        }
    }

    public IConfigServer connect() throws ConfigServiceException {
        // The child shares this server's service and copies its writeable and listening flags; the
        // cast assumes the factory returns a ConfigServer so the parent link can be set.
        IConfigServer kid = ConfigServerFactory.connectConfigServer(m_ds, isWriteable(), isListening());
        ((ConfigServer)kid).setServerParent(this);
        return kid;
    }

    public IConfigServer connectTransacted() throws ConfigServiceException {
        // Same as connect, except the factory builds a transacted server on the shared service.
        IConfigServer kid = ConfigServerFactory.connectTransactedConfigServer(m_ds);
        ((ConfigServer)kid).setServerParent(this);
        return kid;
    }

    protected void setServerParent(IConfigServer parent) {
        m_parent = parent;
    }

    /* Introspection */
    
    public boolean isListening() {
        return m_configChangeDispatcher != null;
    }
    
	public boolean isWriteable() {
		return m_writeable;
	}

	
    public boolean isTransacted() {
        // A plain server is never transacted, which is why commit, rollback, flush and
        // subtransaction below always throw; debugPrintln adds a "txn" prefix only when this
        // returns true.
        return false;
    }
    
	public String getConfigServerURL()
	{
		// A plain server reports no URL.
		return null;
	}
	
    public void setFilterDefaults(boolean filterDefaults) {
		m_filterDefaults = filterDefaults;
	}

    /* Manipulation */
    
    /* Element Manipulation */

    public synchronized void storeConfigElements(IConfigElement[] elements, String[] namesToDelete) throws ConfigServiceException {
        // Make sure elements are complete before storing them.
        
        // collect all elements to store
        List stores = new ArrayList();
        
        // place all elements into 1 list
        List all = new ArrayList();
        // Elements may be null, in which case only namesToDelete reach the transaction. Each
        // element is flattened together with its subelements so that modified children are stored
        // in the same transaction as their parent.
        if (elements != null)
        {
	        for (int i=0; i<elements.length; ++i) {
	            all.add(elements[i]); 
	            all.addAll(((ConfigElementImpl)elements[i]).getSubElements());
	        }
        }
        
        // One removed element anywhere in the list aborts the whole store before anything is sent.
        // Only modified elements are validated and collected, and the contains check keeps an
        // element that appears twice from being stored twice. Example: elements A (unmodified)
        // with subelement B (modified) give stores = [B].
        Iterator alli = all.iterator();
        while (alli.hasNext()) {
			IConfigElement elem = (IConfigElement) alli.next();
			
            // if element is removed, throw an exception
            if ( elem.isRemoved() ) {
                throw new ConfigServiceException("cs-store-ces-already-removed", new Object[] { elem.getName() });
            } 
            
            if (elem.isModified()) {
                try {
                    elem.validateComplete();
                    if (!stores.contains(elem)) {
                        stores.add(elem);
                    }
                } catch (ConfigServiceException e) {
                    // Validation errors keep their own message key; anything else becomes
                    // cs-store-ces-failed.
                    throw e;
                } catch (Exception e) {
                    throw new ConfigServiceException("cs-store-ces-failed", e);
                }
            }
        }
        
        // _storeConfigElements (note the "_") does all of the work and informs
        // the IDS.
                
        _storeConfigElements((IConfigElement[])stores.toArray(new IConfigElement[stores.size()]), namesToDelete);
    }

    /**
     * Receives only elements already filtered and validated by storeConfigElements and turns them
     * into a single transaction, so either all updates and deletes run in one execute call or none
     * of the cache changes happen.
     */
    protected void _storeConfigElements(IConfigElement[] stores, String[] namesToDelete) throws ConfigServiceException {

        // Checked before the transaction is built, so nothing is queued on a closed server.
        if (m_ds == null) {
            // not connected
            throw new ConfigServiceException("cs-store-ces-not-connected");
		}
         
        // update changes in remote datastore
         
        try {
            // build a txn with all of the new stuff
            
            IDSTransaction txn = m_ds.createTransaction();

            // add deletes (technically removing these is part of the txn)
            if ( namesToDelete != null ) {
                // Deletes are queued ahead of the updates in the same transaction.
                for (int i = 0; i < namesToDelete.length; ++i) {
                    txn.addDeleteElement(namesToDelete[i]);
                }
            }
            
            // add all of the updates
            for (int i = 0; i < stores.length; ++i) {
                // An element created by another server fails the whole store here, before the
                // transaction is executed.
                if ( ((ConfigElementImpl)stores[i]).m_configServer != this ) {
                    throw new ConfigServiceException("cs-store-ces-wrong-cs", new Object[] { stores[i].getName() });
                } 

                // get blob (that we may not need)
                
                InputStream blob = null;
                // The blob is read before doneUpdate is called, and its presence decides which
                // operation the element turns into.
                if ( ((ConfigElementImpl)stores[i]).m_blob != null ) {
                    blob = ((ConfigElementImpl)stores[i]).m_blob;
                } 

                // get underlying element
                IBasicElement browseElement = ((ConfigElementImpl) stores[i]).doneUpdate(); 
                
                // if it has a blob, then add attach blob call, otherwise create or update element
                if ( blob != null ) {  
                    // With a blob the element is attached as a blob; otherwise a delta element
                    // becomes an update and a full directory element becomes a create. Any other
                    // element type adds no operation.
                    txn.addAttachBlob(browseElement, blob);
                } else if ( browseElement instanceof IDeltaDirElement ) {
                    txn.addUpdateElement((IDeltaDirElement)browseElement, true);
                } else if ( browseElement instanceof IDirElement ) {
                    txn.addCreateElement((IDirElement)browseElement);
                }
                
                // add meta attribute operation 

                // set only if modified
                
                if ( stores[i].isMetaAttributesModified() ) { 
                
                    // Meta attributes are sent only when they changed; they are combined with the
                    // tool meta attributes and converted to a HashMap before being queued.
                    Map metas = stores[i].getMetaAttributes();
                    
                    metas = Util.combineToolMetaAttributes(metas);

                    txn.addSetAttributes(stores[i].getName(), Util.mapToHashMap (metas));
                }
                
            }
            
            // --- sync updates of a txn and ds update
            synchronized (this) {
                // The transaction runs under the server lock together with the cache updates, so
                // if executeTransaction throws, the elements keep their modified state and no
                // deleted name is dropped from the cache.
                debugPrintln("ConfigServer:_storeConfigElements transaction =", txn);
                m_ds.executeTransaction(txn);
                
                // update each element
                for (int i = 0; i < stores.length; ++i) {
                    // Marks each element unmodified and records its current name as the directory
                    // name.
                    elementStored((ConfigElementImpl)stores[i]);
                }
                
                // remove all deleted elements
                if ( namesToDelete != null ) {
	                for (int i = 0; i < namesToDelete.length; ++i) {
	                    // Deleted names that are cached are removed from the cache and marked
	                    // removed; names not in the cache are skipped.
	                    elementRemoved(namesToDelete[i]);
	                }
                }

            }
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            // Any failure other than a ConfigServiceException, including one from the transaction
            // itself, is reported as cs-store-ces-failed.
            throw new ConfigServiceException("cs-store-ces-failed", e);
        }
    }
    
    
    /* Type Manipulation */
    
    public synchronized void storeConfigType(IConfigType type) throws ConfigServiceException {
        // A single type goes through the same path as a batch, with no deletions.
        if ( m_ds == null ) {
            // not connected
            throw new ConfigServiceException("cs-store-ct-not-connected", new Object[] { type.getName() });
        } else try {
            // update changes in remote datastore
            IConfigType[] types = new IConfigType[1];
            types[0] = type;
            // storeConfigTypes picks up the type's modified subtypes as well.
            storeConfigTypes(types, null);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-store-ct-failed", new Object[] { type.getName() }, e);
        }
    }
    
    public synchronized void storeConfigTypes(IConfigType[] types, String[] namesToDelete) throws ConfigServiceException {
        // gather all modified types - including subtypes
        Set uniqueTypes = new HashSet();
        
        // The array must not be null. For each type and each of its subelements, a removed one
        // throws, and modified ones are collected into a HashSet, so a type reached twice is
        // stored once.
        for ( int i=0; i<types.length; ++i ) {
            // if type is removed, throw an exception
            if ( ((ConfigTypeImpl) types[i]).isRemoved() ) {
                throw new ConfigServiceException("cs-store-cts-already-removed", new Object[] { types[i].getName() });
            } 
            if ( ((ConfigTypeImpl) types[i]).isModified()) {
                try {
                    uniqueTypes.add(types[i]);
                } catch (Exception e) {
                    throw new ConfigServiceException("cs-store-cts-failed", e);
                }
            }
            // get all subtypes
            Set subtypes = ((ConfigTypeImpl) types[i]).getSubElements();
            // Subtypes are checked even when their parent type is unmodified, so changes made only
            // to a subtype still get stored.
            Iterator j = subtypes.iterator();
            while ( j.hasNext() ) {
                ConfigTypeImpl subtype = (ConfigTypeImpl) j.next();
                // if type is removed, throw an exception
                if ( subtype.isRemoved() ) {
                    // Reports the top-level type's name even when the removed one is a subtype.
                    throw new ConfigServiceException("cs-store-cts-already-removed", new Object[] { types[i].getName() });
                } 
                if ( subtype.isModified()) {
                    try {
                        uniqueTypes.add(subtype);
                    } catch (Exception e) {
                        throw new ConfigServiceException("cs-store-cts-failed", e);
                    }
                }
            }
        }
        
        // The array handed on follows the set's iteration order, not the input order.
        _storeConfigTypes((IConfigType[])uniqueTypes.toArray(new IConfigType[0]), namesToDelete); 
    }

    protected void _storeConfigTypes(IConfigType[] types, String[] namesToDelete) throws ConfigServiceException {

        if ( m_ds == null ) {
            // not connected
            throw new ConfigServiceException("cs-store-cts-not-connected");
        } else try {
            // Each type's directory element is produced first and its directory created if
            // missing; then all elements plus the deletions are written in one admin setElements
            // call.
            IBasicElement[] browseElements = new IBasicElement[ types.length ];
        
            for (int i = 0; i < types.length; ++i) {
                // returns the IDS element for the type
                browseElements[i] = ((ConfigTypeImpl) types[i]).doneUpdate(); 
                
                // create directories (if necessary)
                String directory = ((ConfigTypeImpl) types[i]).getDSDirectory();
                // createDirectory also creates any missing ancestors, walking up the path.
                createDirectory(directory);
            }
            
            // Only the final write is done under the server lock.
            synchronized (this) {
                ((IDirectoryAdminService)m_ds).setElements(browseElements, namesToDelete, null);
            }
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-store-cts-failed", e);
        }
    }
    
    /**
     * Re-reads the element by name from the file-system service and lets the element rebuild
     * itself from the fresh copy. There is no connection check here, so on a closed server the
     * failure is reported as cs-refresh-ce-failed.
     */
    protected void refreshElement(IConfigElement elem) throws ConfigServiceException {
        try {
            IDirElement dirElement = m_ds.getFSElement(elem.getName(), true, true);
            ((ConfigElementImpl)elem).refreshFromDSElement(dirElement);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-refresh-ce-failed", e);
        }
    }
    
    protected void refreshType(IConfigType type) throws ConfigServiceException {
        try {
            // Types are read under their directory name, not their logical name.
            String name = ((ConfigTypeImpl)type).getDSName();
            IDirElement dirElement = m_ds.getFSElement(name, true, true);
            ((ConfigTypeImpl)type).refreshFromDSElement(dirElement, this);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-refresh-ct-failed", e);
        }
    }
    
    /* Loads and Store */
    
    public synchronized void storeConfigElement(IConfigElement elem) throws ConfigServiceException {
        // A single element goes through storeConfigElements, so its subelements are stored too.
        if (m_ds == null) {
            // not connected
            throw new ConfigServiceException("cs-store-ce-not-connected", new Object[] { elem.getName() });
        } else try {
            // update changes in remote datastore
            storeConfigElements(new IConfigElement[] {elem}, null);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-store-ce-failed", new Object[] { elem.getName() }, e);
        }
    }

    /**
     * Uses the writeable flag as the read's second argument. A missing element comes back as null
     * and is only logged, so callers must handle null.
     */
    protected IDirElement loadDirElement(String name) throws ConfigServiceException {
        if (m_ds == null) {
            // not connected
            throw new ConfigServiceException("cs-load-de-not-connected", new Object[] { name });
        } else try {
            IDirElement elem = m_ds.getFSElement(name, m_writeable, true);
            if(elem == null) {
                debugPrintln("loadDirElement for '" + name + "' > element == null");
            }
            return elem;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-de-cant-load-element" , new Object[] { name }, e);
        }
    }

    /**
     * Types are read through the admin service interface, whereas elements use the file-system
     * reads.
     */
    protected IDirElement loadDirTypeElement(String name) throws ConfigServiceException {
        if (m_ds == null) {
            // not connected
            throw new ConfigServiceException("cs-load-de-not-connected", new Object[] { name } );
        } else try {
            IDirElement elem = ((IDirectoryAdminService)m_ds).getElement(name, m_writeable, true);
            if(elem == null) {
                debugPrintln("loadDirTypeElement for '" + name + "' > type element == null");
            }
            return elem;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-de-cant-load-element", new Object[] { name }, e);
        }
    }

    /**
     * The cache is consulted first. On a miss, useCachedOnly returns null without contacting the
     * service; otherwise the element is loaded and converted. This method does not add the result
     * to the cache itself.
     */
    protected IConfigElement loadConfigElement(String name, boolean useCachedOnly) throws ConfigServiceException {
        try {
            IConfigElement elem = null;
            
            IDirElement dirElement = null;
    
            // See if the element is in the cache.
            elem = (IConfigElement) m_elementCache.lookup(name , "");
    
            // A cached instance is returned as is, so callers share one object per name.
            if (elem != null) {  
                return elem;
            } else if ( useCachedOnly ) {
                return null;
            } else {
                dirElement = loadDirElement(name);
                elem = dirElement2ConfigElement(dirElement);
                return elem;
            }
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-ce-failed", new Object[] { name }, e);
        }	
    }
    
    /**
     * Goes to the service when the element is not cached.
     */
    public synchronized IConfigElement loadConfigElement(String name) throws ConfigServiceException {
        return loadConfigElement(name, false);
    }

    
    /**
     * Returns only a cached element, or null.
     */
    public synchronized IConfigElement loadLocalConfigElement(String name) throws ConfigServiceException {
        return loadConfigElement(name, true);
    }

    
    /**
     * A query with a select clause is refused, because whole elements are returned rather than
     * selected attributes.
     */
    public synchronized Set loadConfigElements(Query query) throws ConfigServiceException {
        if (m_ds == null) {
            // throw exception
            throw new ConfigServiceException("cs-load-ces-not-connected");
        } 
        else if (query.getSelect() != null ) {
            // throw exception
            throw new ConfigServiceException("cs-load-ces-query-w-select");
        }
        
        try {
            IDirElement[] dirElements = 
                m_ds.getFSElements(query, m_writeable, true);
            // Cached instances are preferred over fresh conversions, so an element already held by
            // this server keeps its unsaved state and identity.
            Set result = new HashSet(dirElements.length);
            for (int i = 0; i < dirElements.length; ++i) {
                IConfigElement elem = 
                    (IConfigElement) m_elementCache.lookup(dirElements[i].getIdentity().getName(), ""); 
                if ( elem != null ) {
                    result.add(elem);
                } else {
                    result.add(dirElement2ConfigElement(dirElements[i]));
                }
            }
            return result;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-ces-failed", e);
        }
    }

    /**
     * Same as the query version, but lists every element in one location and takes no flag after
     * the writeable one.
     */
    public synchronized Set loadConfigElements(String location) throws ConfigServiceException {
        if (m_ds == null) {
            // throw exception
            throw new ConfigServiceException("cs-load-ces-not-connected");
        } 
        
        try {
            IDirElement[] dirElements = 
                m_ds.getFSElements(location, m_writeable);
            Set result = new HashSet(dirElements.length);
            for (int i = 0; i < dirElements.length; ++i) {
                IConfigElement elem = 
                    (IConfigElement) m_elementCache.lookup(dirElements[i].getIdentity().getName(), ""); 
                if ( elem != null ) {
                    result.add(elem);
                } else {
                    result.add(dirElement2ConfigElement(dirElements[i]));
                }
            }
            return result;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-ces-failed", e);
        }
    }

    /**
     * forceLocal maps to the cache-only lookup. Null means not found (or not cached), and an
     * element that is not a bean throws cs-load-cb-not-cb.
     */
    protected IConfigBean loadConfigBean(String name, boolean forceLocal) throws ConfigServiceException {
        IConfigBean config = null;
        
        // load as an elem that can be a bean
        IConfigElement elem;
        try {
            elem = loadConfigElement(name, forceLocal);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-cb-failed", new Object[] { name }, e);
        } 
        // See if the element is of the right type
        if ( elem instanceof IConfigBean ) {
            config = (IConfigBean) elem;
        } else if ( elem == null ) {
            config = null;
        } else {
            throw new ConfigServiceException("cs-load-cb-not-cb", new Object[] { name });
        }
        return config;
    }

    /* Query List */
    
    public Set listConfigElements(Query query) throws ConfigServiceException {
        // Returns names only. It reads with the writeable flag false and neither consults nor
        // fills the cache.
        if ( m_ds == null ) {
            throw new ConfigServiceException("cs-list-ce-not-connected");
        } else if ( query.getSelect() != null ) {
            // throw exception
            throw new ConfigServiceException("cs-list-ce-query-w-select");
        } else try {
            IDirElement[] dirElements = 
                m_ds.getFSElements(query, false, true);
            Set result = new HashSet(dirElements.length);
            for (int i = 0; i < dirElements.length; ++i) {
                result.add(dirElements[i].getIdentity().getName());
            }
            return result;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-list-ce-failed", e);
        }
    }
    
    
    /* Type Loads and Store */
    
    public synchronized IConfigType loadConfigType(String name, String version) throws ConfigServiceException {
        // Falls back to the service when the type is not cached here.
        return loadConfigType(name, version, false);
    }
    
    /**
     * Searches only this server's cache and its parents' caches, and never contacts the service.
     */
    public synchronized IConfigType loadConfigTypeFromLocal(String name, String version) throws ConfigServiceException {
        return loadConfigType(name, version, true);
    }

    /**
     * Lookup order: own cache, then for cache-only lookups the parent chain, then the service.
     * Example: a child created by connect from A, which was in turn created from B, asks A and
     * then B before giving up with null. A cache-only miss returns null before the connection is
     * checked.
     */
    protected IConfigType loadConfigType(String name, String version, boolean useCachedOnly) throws ConfigServiceException {
    
        IConfigType type = null;
        IDirElement dirElement = null;
    
        // see if it's in the cache
        type = (IConfigType) m_typeCache.lookup(name , version);
        // see if we load it from its parent
        if ( type != null ) {  
            return type;
        } else if ( useCachedOnly && m_parent != null ) {
            // The recursion stays cache-only, so it walks up through each ancestor server's type
            // cache without any service read.
            type = ((ConfigServer)m_parent).loadConfigType(name , version, useCachedOnly);
        } 
        
        if ( type != null ) {
            return type;
        } else if ( useCachedOnly ) { 
            return null;
        } else if (m_ds == null) {
            // not connected
            throw new ConfigServiceException("cs-load-ct-not-connected", new Object[]{name, version});
        } else try {
            // The type's logical name and version are converted to its directory name before the
            // admin read.
            dirElement = 
                loadDirTypeElement(ConfigTypeImpl.convertTypeName2DSName(name, version));
            type = dirElement2ConfigType(dirElement);
            return type;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-ct-failed", 
                    new Object[]{name, version, ConfigTypeImpl.convertTypeName2DSName(name, version)}, e);
        }
    }

    /* Query List */

    public synchronized Set loadConfigTypes(Query query) throws ConfigServiceException {
        // The query's from clause is rewritten in place to point at the type directory before the
        // read, so the caller's Query object is changed.
        if ( m_ds == null ) {
                // throw exception
            throw new ConfigServiceException("cs-load-cts-not-connected");
        } else if ( query.getSelect() != null ) {
            // throw exception
            throw new ConfigServiceException("cs-load-cts-query-w-select");
        } else try {
            IDirElement[] dirElements = 
                ((IDirectoryAdminService)m_ds).getElements(resetFromClause(query), m_writeable, true);
            Set result = new HashSet();
            for (int i = 0; i < dirElements.length; ++i) {
                // Types are looked up in the cache by the identity's name and release version,
                // matching the key used for cached types.
                IConfigType elem = 
                    (IConfigType) m_typeCache.lookup( 
                        dirElements[i].getIdentity().getName(), 
                        dirElements[i].getIdentity().getReleaseVersion() ); 
                if ( elem != null ) {
                    result.add(elem);
                } else {
                    // Elements that are not types convert to null and are left out of the result.
                    IConfigType converted = dirElement2ConfigType(dirElements[i]);
                    if(converted != null) {
                        result.add(converted);
                    }
                }
            }
            return result;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-load-cts-failed", e);
        }
    }


    /* Bulk Manipulation */

    public synchronized void removeConfigElements(String[] names) throws ConfigServiceException {
        // All deletes run in one transaction. Cached elements are marked removed only after it
        // succeeds; a failure leaves them untouched.
        if (m_ds == null) {
            // oops! I'm not connected.
            throw new ConfigServiceException("cs-remove-ces-not-connected");
        } else try {
            IDSTransaction txn = m_ds.createTransaction();
            for ( int i=0; i< names.length; ++i ) {
                txn.addDeleteElement(names[i]);
            }
            
            debugPrintln("ConfigServer:removeConfigElements transaction =", txn);
            m_ds.executeTransaction(txn);
            
            // mark ConfigElements which are in our cache as removed.
            for ( int i=0; i< names.length; ++i ) {
                // Uses the cache-only lookup, so names that were never loaded cause no service
                // read and are simply skipped.
                IConfigElement del = loadLocalConfigElement(names[i]);
                if ( del != null ) { 
                    ((ConfigElementImpl)del).setRemoved();
                }
            }
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-remove-ces-failed", e);
        }
    }

    /**
     * Goes through the bulk path with a one-name array.
     */
    public synchronized void removeConfigElement(String name) throws ConfigServiceException {
        try {
            String[] names = { name };
            removeConfigElements(names);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-remove-ce-failed", new Object[] { name }, e);
        }
    }
    
    /**
     * The cached type, if any, is marked removed before the directory delete runs; a failure of
     * that delete is reported as cs-remove-ct-failed.
     */
    public synchronized void removeConfigType(String name, String version) throws ConfigServiceException {
        try {
            // See if the element is in the cache.
            IConfigType type = loadConfigTypeFromLocal(name, version);
            // mark ConfigType which is in our cache as removed.
            if ( type != null ) {
                ((ConfigTypeImpl)type).setRemoved();
            }
            ((IDirectoryAdminService)m_ds).deleteElement(ConfigTypeImpl.convertTypeName2DSName(name, version), null);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-remove-ct-failed", new Object[] { name, version }, e);
        }
    }

    /* Directory Operations */
    
    public boolean pathExists(String path) {
        // Every failure, including a null path or a lost service, is reported as false.
        try {
            return _pathExists(path);
        } catch(ConfigServiceException e) {
            return false;
        }
    }
    
    /**
     * Null is rejected. The root path is reported as existing without asking the service; for any
     * other path, existence means the service returns non-null meta attributes.
     */
    public boolean _pathExists(String path) throws ConfigServiceException {
        if (path == null) {
            throw new ConfigServiceException("_pathExists needs non-null path parameter");
        }
        
        if (path.equals("/")) { 
            // hidden assumption - m_ds is alive
            return true;
        }
        
        try {
	        Map meta = m_ds.getMetaAttributes(path);
    	    if (meta != null) {
        	    return true;
        	} else {
        	    return false;
        	}
        } catch (Exception e) {
            throw new ConfigServiceException("_pathExists failure", e);
        }
    }
        
    public void createPath(String path) throws ConfigServiceException {
        createPath(path, false);
    }
    
    /**
     * The path must start with '/'. Folders are created one level at a time: each intermediate
     * folder is created with createRef true, and only the last uses the caller's createRef.
     */
    public void createPath(String path, boolean createRef) throws ConfigServiceException {
        
        // path specification has to start with a leading slash '/', which means
        // that it is not in storage format.
        
        if (path.charAt(0) != '/') { 
            throw new ConfigServiceException("cs-create-path-invalid-path", new Object[] { path });
        }
        
        try {

            // StringTokenizer skips empty tokens, so "//a//b" is treated like "/a/b". Example:
            // "/a/b/c" gives createFolder("/a", true), createFolder("/a/b", true), then
            // createFolder("/a/b/c", createRef). "/" alone has no token, so nextToken fails and
            // the failure is reported as cs-create-path-failed.
            StringTokenizer st = new StringTokenizer(path, "/");

	        // create one folder at a time; only the last folder uses createRef.
			
    	    StringBuffer cpath = new StringBuffer();
	        while (st.countTokens() > 1) {
	            cpath.append("/").append(st.nextToken());
	            m_ds.createFolder(cpath.toString(), true);
	        }
			// append last token and create 
			cpath.append("/").append(st.nextToken());
					        
			m_ds.createFolder(cpath.toString(), createRef);
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-path-failed", new Object[] { path }, e);
        }
    }

    public void createFolder(String path) throws ConfigServiceException {
        createFolder(path, null, false);
    }

    /**
     * Parent creates, the folder create and the meta attributes go into one transaction in that
     * order, so ancestors come before the child and the attributes are set on a folder the same
     * transaction creates.
     */
    public void createFolder(String path, Map metaAttributes, boolean createParents) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-create-folder-not-connected", new Object[] { path });
        }
        try {
        	IDSTransaction txn = m_ds.createTransaction();
	        if (createParents) 
				createParentFolders(path, txn);
				
        	txn.addCreateFolder(path);
        	
            if( metaAttributes != null ) {
	            txn.addSetAttributes(path, 
	            	Util.mapToHashMap(Util.combineToolMetaAttributes( metaAttributes ) 
	            ));
	        }
	        
            debugPrintln("ConfigServer:createFolder transaction =", txn);
			
        	m_ds.executeTransaction(txn);
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-folder-failed", new Object[] { path }, e);
        }
    }
    
    /**
     * Recurses up to the outermost ancestor first, so the transaction creates ancestors top-down;
     * searching from length minus two ignores a trailing slash. Example: "/a/b/c" finds "/a/b",
     * then "/a", and stops at "/a" because its only slash is at index 0; it queues "/a" then
     * "/a/b". The root itself is never queued.
     */
    private void createParentFolders(String path, IDSTransaction trans) {
		int parentPathSep = path.lastIndexOf("/", path.length() - 2);

		if (parentPathSep > 0) {
			String parentPath = path.substring(0, parentPathSep);

			createParentFolders(parentPath, trans);

			trans.addCreateFolder(parentPath, true);
		}   			
    }

    /**
     * Only queues creates on the caller's transaction and never executes it. A folder is taken to
     * exist when listFolders succeeds; otherwise its parent (keeping the trailing slash) is
     * handled first and the folder's create is queued after it. Example: "/a/b" probes "/a/b",
     * then "/a/", then "/", and the recursion stops at "/" because no slash remains before it.
     */
    public void createFolder(String path, IDSTransaction transTemp) throws ConfigServiceException {
        if ( m_ds == null ) {
            throw new ConfigServiceException("cs-create-folder-not-connected", new Object[] { path });
        }
        try {
            // fails if the folder does not exist yet
            m_ds.listFolders(path);
	    } catch (DirectoryServiceException e) {
            int parentPathSep = path.lastIndexOf("/", path.length()-2);
            if (parentPathSep != -1) {
                String parentPath = path.substring(0, parentPathSep+1);                
                createFolder( parentPath, transTemp );
                transTemp.addCreateFolder(path);
			}
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-create-folder-failed", new Object[] { path }, e);
    	}
    }

    /**
     * Failures of any kind are reported as cs-delete-folder-failed.
     */
    public void deleteFolder(String path) throws ConfigServiceException {
        if ( m_ds == null ) {
            throw new ConfigServiceException("cs-delete-folder-not-connected", new Object[] { path });
        }
        try {
            m_ds.deleteFolder(path);
	    } catch (Exception e) {
            throw new ConfigServiceException("cs-delete-folder-failed", new Object[] { path }, e);
		}            	
    }    

    /**
     * Same probe as the transaction version of createFolder, but each missing directory is created
     * immediately through the admin service, ancestors first. Example: "/x/y/z" with nothing
     * present creates "/", "/x/", "/x/y/", then "/x/y/z", each only if listing it failed.
     */
    public void createDirectory(String path) throws ConfigServiceException {
        if ( m_ds == null ) {
            throw new ConfigServiceException("cs-create-dir-not-connected", new Object[] { path });
        }
        try {
            // fails if the directory does not exist yet
            ((IDirectoryAdminService)m_ds).listDirectories(path);
        } catch (DirectoryServiceException e) {
            int parentPathSep = path.lastIndexOf("/", path.length()-2);
            if (parentPathSep != -1) {
                String parentPath = path.substring(0, parentPathSep+1);
                createDirectory( parentPath );
                try {
                    ((IDirectoryAdminService)m_ds).createDirectory(path);
                } catch (DirectoryServiceException sub) {
                    throw new ConfigServiceException("cs-create-dir-failed", new Object [] { path }, sub);
                } catch (ConfigurePermissionDeniedException sub) {
                    throw new ConfigServiceException("cs-create-dir-failed", new Object [] { path }, sub);
				}            	
            }
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-create-dir-failed", new Object[] { path }, e);
		}
	}        

    /**
     * Cached elements named oldName or below it are renamed only after the directory rename
     * succeeds.
     */
    public void rename(String oldName, String newName) throws ConfigServiceException {
        // There is no connection check; failures other than ConfigServiceException are reported as
        // cs-rename-failed.
        try {
	        m_ds.rename(oldName, newName);            	
            renameCacheElements(oldName, newName);            	
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-rename-failed", new Object[] { oldName, newName }, e);
		}
	}            

	/**
	 * Every cached element whose name equals oldName, or lies under it, is renamed in place.
	 */
	protected void renameCacheElements(String oldName, String newName) throws ConfigServiceException {
	    
	    // process each element - rename and update cache.

	    for ( Iterator i = getElementCache().getObjects().iterator(); i.hasNext(); ) {
	        ConfigElementImpl elem = (ConfigElementImpl)i.next();
	        // The name itself and names below it match, so "/a/b" matches "/a/b/c" but not "/a/bc".
	        if ( elem.getName().equals(oldName) ||
	             elem.getName().startsWith(oldName.endsWith("/") ? oldName : oldName + "/") ) {
        	    // remove from cache by old name
	            getElementCache().remove(elem.getName(), "");
        	    // rename
        	    elem.rename(oldName, newName);
        	    // reinstall in cache
    		    getElementCache().add(elem.getName(), "", elem);        	    
	        }
        }
	}

    /**
     * Each entry's meta-attribute map is split with Util.splitToolMetaAttributes before being
     * added, so callers see the split form rather than the stored combined one.
     */
    public Set list(String path) throws ConfigServiceException {
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-not-connected", new Object[] { path });
        }

        try {
            HashMap[] itemsInFolder = m_ds.listFSAll(path);
            
            Set items = new HashSet(itemsInFolder.length);
            for ( int i = 0; i < itemsInFolder.length; ++i ) {
                items.add(Util.splitToolMetaAttributes((Map)itemsInFolder[i]));
            }
            return items;
		} catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-list-failed", new Object[] { path }, e);
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-list-failed", new Object[] { path }, e);
		}
    }

    /**
     * Returns the service's meta attributes split with Util.splitToolMetaAttributes, which is the
     * inverse of the combine step used when writing them.
     */
    public Map getMetaAttributes(String path) throws ConfigServiceException {
        Map meta = null;
        
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-get-meta-attrs-not-connected", new Object[] { path });
        }

		try {
			meta = Util.splitToolMetaAttributes((Map)m_ds.getMetaAttributes(path));
		} catch (DirectoryServiceException e) {
			throw new ConfigServiceException("cs-get-meta-attrs-failed", new Object[] { path }, e);			
		} catch (ConfigurePermissionDeniedException e) {
			throw new ConfigServiceException("cs-get-meta-attrs-failed", new Object[] { path }, e);			
		}
		
		return meta;
    }

    /**
     * A null map is refused before the service is contacted. There is no connection check, so a
     * closed server fails inside the try and reports cs-set-meta-attrs-failed.
     */
    public void setMetaAttributes(String path, Map meta) throws ConfigServiceException {
        // sanity.
        if (meta == null) {
            throw new ConfigServiceException("cs-set-meta-attrs-is-null", new Object[] { path });
        }

        try {
			m_ds.setMetaAttributes(path, Util.mapToHashMap 
			    (Util.combineToolMetaAttributes(meta)));
		} catch (Exception e) {
			throw new ConfigServiceException("cs-set-meta-attrs-failed", new Object[] { path }, e);						
		}
	}
		            
	/**
	 * Only the "_FOLDER_NAME" entry of each folder map is returned.
	 */
	public Set listFolders(String path) throws ConfigServiceException {
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-folders-not-connected", new Object[] { path });
        }

        try {
            HashMap[] dirs = m_ds.listFolders(path);

            Set result = new HashSet(dirs.length);
            for ( int i = 0; i < dirs.length; ++i ) {
                result.add(dirs[i].get("_FOLDER_NAME"));
            }
            return result;
		} catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-list-folders-failed", new Object[] { path }, e);
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-list-folders-failed", new Object[] { path }, e);
		}
    }

	/**
	 * Entries without an "_ELEMENT_IDENTITY" value are skipped; the others contribute their
	 * identity's name.
	 */
	public Set listConfigElements(String path) throws ConfigServiceException {
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-ces-not-connected", new Object[] { path });
        }
        
        try {
            HashMap[] elems = m_ds.listFSElements(path);
            
            Set result = new HashSet(elems.length);
            for ( int i = 0; i < elems.length; ++i ) {
                IElementIdentity identity = 
                    (IElementIdentity)elems[i].get("_ELEMENT_IDENTITY");
                if ( identity != null ) {
                    result.add(identity.getName());
                }
            }
            return result;
		} catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-list-ces-failed", new Object[] { path }, e);
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-list-ces-failed", new Object[] { path }, e);
		}        
    }
        
    /* Misc */
    
	public IBlob getBlob(String name) throws ConfigServiceException {
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-get-blob-not-connected", new Object[] { name });
        }
        try {
            // The writeable flag is passed through to the blob read, as in the element reads.
            return m_ds.getFSBlob( name, m_writeable);
		} catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-get-blob-failed", new Object[] { name }, e);
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-get-blob-failed", new Object[] { name }, e);
		}
	}

	public String storageToLogical(String path) throws ConfigServiceException {
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-storage-to-logical-not-connected", new Object[] { path });
        }
        try {
            // Translation is done entirely by the service.
            return m_ds.storageToLogical( path );
		} catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-storage-to-logical-failed", new Object[] { path }, e);
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-storage-to-logical-failed", new Object[] { path }, e);
		}
	}

	public String logicalToStorage(String path) throws ConfigServiceException {
        // sanity.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-logical-to-storage-not-connected", new Object[] { path });
        }
        try {
            // Translation is done entirely by the service.
            return m_ds.logicalToStorage( path );
		} catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-logical-to-storage-failed", new Object[] { path }, e);
        } catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-logical-to-storage-failed", new Object[] { path }, e);
		}
	}

    /**
     * Redirects a type query to the type directory, changing the given Query and returning it. A
     * directory source becomes "/mx/configTypes". An element-list source keeps each name's last
     * segment, slash included, so "/a/b/T" becomes "/mx/configTypes/T". Other source kinds are
     * left unchanged.
     */
    private Query resetFromClause(Query q) {
        if ( q.getFrom() instanceof FromDirectory ) {
            String dir = "/mx/configTypes";
            q.setFrom(new FromDirectory(dir));
        } else if ( q.getFrom() instanceof FromElementList ) {
            String[] names = ((FromElementList)q.getFrom()).getElementNames();
            String[] newNames = new String[names.length];
            for (int i=0; i< names.length; ++i) {
                int sep = names[i].lastIndexOf("/");
                newNames[i] = "/mx/configTypes" + names[i].substring(sep);
            }
            q.setFrom(new FromElementList(newNames));
        }
        return q;
    }
    
    /* Private implementation */
    
    protected void registerElementChangeListener() throws ConfigServiceException {
        // Each handler is created and registered at most once, and only when the service
        // implements the matching notification interface, so calling this again does not duplicate
        // registrations.
        if (m_ds == null) {
                // throw exception
            throw new ConfigServiceException("cs-register-escl-not-connected");
        } else {
            // register with the directory service a change listener if we don't
            // have one already.
            
            // we are registering the fsListeners because we are interested in
            // hearing about changes made to our elements outside the realm of
            // our IConfigServer.
            if ( m_configChangeDispatcher == null 
                && m_ds instanceof IDirectoryFileSystemNotifications) 
            {
                // the same dispatcher handles element changes and name changes
                m_configChangeDispatcher = new ConfigChangeDispatcher(this);
                ((IDirectoryFileSystemNotifications)m_ds).registerFSElementChangeHandler(m_configChangeDispatcher);
                ((IDirectoryFileSystemNotifications)m_ds).registerNameChangeHandler(m_configChangeDispatcher);
            }
    
            // register a type change handler with the service.
    
            if ( m_typeChangeHandler == null 
                && m_ds instanceof IDirectoryAdminNotifications)
            {
                // Type changes arrive through the admin notifications and go to a separate handler
                // that updates cached types.
                m_typeChangeHandler = new ConfigTypeChangeHandler(this);
                ((IDirectoryAdminNotifications)m_ds).registerElementChangeHandler(m_typeChangeHandler);
            }
        }
    }
    
    protected void unregisterElementChangeListener() throws ConfigServiceException {
        // The type handler is unregistered first, and a failure there throws before the dispatcher
        // is touched. Each field is cleared only after its unregistration succeeds, so isListening
        // stays true if the dispatcher cannot be unregistered.
        if ( m_typeChangeHandler != null && m_ds instanceof IDirectoryAdminNotifications ) {
            try {
                ((IDirectoryAdminNotifications)m_ds).unregisterElementChangeHandler(m_typeChangeHandler);
                m_typeChangeHandler = null;
            } catch(Exception e){
                throw new ConfigServiceException("cs-unregister-escl-failed", e);
            }
        }
        if ( m_configChangeDispatcher != null 
            && m_ds instanceof IDirectoryFileSystemNotifications)
        {
            try {
                ((IDirectoryFileSystemNotifications)m_ds).unregisterFSElementChangeHandler(m_configChangeDispatcher);
                ((IDirectoryFileSystemNotifications)m_ds).unregisterNameChangeHandler(m_configChangeDispatcher);
                m_configChangeDispatcher = null;
            } catch(Exception e){
                throw new ConfigServiceException("cs-unregister-escl-failed", e);
            }
        }
    }
    
    /* Element Operations */

    public IConfigElement createConfigElement(String name) throws ConfigServiceException {
        // The new element is bound to this server but nothing reaches the service until it is
        // stored.
        try {
            ConfigElementImpl elem = new ConfigElementImpl(name, this);
            return elem;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-ce-failed", new Object[] { name }, e);
        } 
    }
    
    public IConfigBean createConfigBean(String name, String configType, String configTypeVersion) 
        throws ConfigServiceException 
    {
        // Creates an ordinary bean, not a prototype.
        return createConfigBean(name, configType, configTypeVersion, false);
    }
 
    public IConfigBean createConfigBean(String name, String configType, String configTypeVersion, boolean isPrototype) 
        throws ConfigServiceException
    {
        try {
            IConfigBean elem = null;
            // The flag only chooses between the prototype class and the ordinary bean class; both
            // take the same arguments.
            if ( isPrototype ) {
                elem = new ConfigBeanPrototype(name, configType, configTypeVersion, this);
            } else {
                elem = new ConfigBeanImpl(name, configType, configTypeVersion, this);
            }
            return elem;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-cb-failed", new Object[] { name }, e);
        }
    }
 
    public IConfigBeanFile createConfigBeanFile(String name, String fileName) throws ConfigServiceException {
        try {
            // Like the other create methods, it builds the object in memory only.
            IConfigBeanFile elem = new ConfigBeanFile(name, fileName, this);
            return elem;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-cbf-failed", new Object[] { name }, e);
        }
    }

    public IConfigType createConfigType(String name, String version) throws ConfigServiceException {
        try {
            ConfigTypeImpl type = new ConfigTypeImpl(name, version, this);
            return type;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-ct-failed", new Object[] { name, version }, e);
        }
    }
    
    public Collection parseConfigTypes (String xml, String path) 
        throws ConfigServiceException 
    {
        try {
            // The resulting types are bound to this server.
            return ConfigTypeDocument.parse(xml, path, this, null);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-parse-ct-failed", new Object[] { path }, e);
        }
    }

    public IConfigBean parseConfigBean (String xml) 
        throws ConfigServiceException
    {
        try {
            // The XML goes into the error arguments when parsing fails.
            return ConfigBeanDocument.parse(xml, this);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-parse-cb-failed", new Object[] {xml}, e);
        }
    }
    
    public String exportConfigBean(String name) throws ConfigServiceException {
        IConfigBean elem = null;
        try {
            // Loads through the service if the bean is not cached. A missing element and any
            // non-ConfigServiceException failure both become cs-export-cb-does-not-exist.
            elem = loadConfigBean(name, false);
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-export-cb-does-not-exist", new Object[] { name });
        }
        if (elem == null) {
            throw new ConfigServiceException("cs-export-cb-does-not-exist", new Object[] { name });
        }
        return exportConfigBean(elem);
    }

    public String exportConfigBean(IConfigBean config) {
        // Serializes the bean's current in-memory state, including unsaved changes.
        return config.toXML();
    }

    /* Exports the boot configuration of a directory service element by
     * delegating to the underlying directory service proxy. Returns null on failure. */
    public String exportDSBootConfiguration(IConfigElement config) {
        try {
            // The logical element name is converted to its storage path before the export is
            // requested.
            String path = logicalToStorage(config.getName());
            return ((DirectoryServiceProxy)m_ds).exportDSBootFileString(path);
        } catch (DirectoryServiceException e) {
            return null;
        } catch (ConfigServiceException e) {
            return null;
        }
    }

    /**
     * Builds a fresh directory element under the storage name with the element's type and version.
     * For a prototype instance the prototype's attributes are written first and the instance's
     * attributes over them. Any failure yields null.
     */
    public String exportContainerBootConfiguration(IConfigElement configIn, String name) {
        try {
            IElement elem = ElementFactory.createElement(
                            logicalToStorage(configIn.getName()), // element name
                            ((ConfigElementImpl)configIn).m_type, // element type
                            ((ConfigElementImpl)configIn).m_version); // element version 
            
            if ( configIn.isPrototypeInstance() ) {
                ((ConfigElementImpl)configIn.getPrototype()).toAttributeSet(elem.getAttributes());
            }
            
            ((ConfigElementImpl)configIn).toAttributeSet(elem.getAttributes(), configIn.isPrototypeInstance());
    
            return Container.exportContainerBootConfiguration(elem, name);
        } catch (Exception e) {
            return null;
        }
    }

    /* Cache */ 
    
    protected Cache getTypeCache() {
        return m_typeCache;
    }

    protected Cache getElementCache() {
        return m_elementCache;
    }

    protected synchronized ConfigBeanImpl createBeanFromPrototype(ConfigBeanPrototype proto, String name) 
        throws ConfigServiceException 
    {
        // The instance gets the prototype's type name and version, and the extra true argument is
        // passed to its constructor.
        try {
            // create the actual instance.
            ConfigBeanImpl instance = new ConfigBeanImpl( name, proto.getConfigType().getName(), 
            												 proto.getConfigType().getVersion(), this, true);
            // Linking the prototype is what later lets unshareConfigElement detach the instance.
            instance.m_configPrototype = proto;
            
            return instance;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-bfp-failed", new Object[] { name, proto.getName() }, e);
        }    
    }
    
    /**
     * Same as the bean version, but for plain config elements.
     */
    protected synchronized ConfigElementImpl createElementFromPrototype(ConfigElementPrototype proto, String name) 
        throws ConfigServiceException 
    {
        try {
            // create the actual instance.
            ConfigElementImpl instance = new ConfigElementImpl(name, this);
            instance.m_configPrototype = proto;

            return instance;
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-efp-failed", new Object[] { name, proto.getName() }, e);
        }
    }
    
    /**
     * The element is stored first so its pending changes reach the service. Then it is unshared on
     * the service, dropped from its prototype's instance list, unlinked, and refreshed. The
     * prototype's class decides which removeInstance is called.
     */
    protected void unshareConfigElement(ConfigElementImpl elem) throws ConfigServiceException {
        try {
            // save this configElemImpl
            storeConfigElement(elem);

            // unshare on the IDS
            m_ds.unSubclassFSElement(elem.getName());

            // remove this elem from the prototype's instance list.
            
            if ( elem.m_configPrototype instanceof ConfigElementPrototype ) {
                ((ConfigElementPrototype)elem.m_configPrototype).removeInstance(elem);	
            } else {
                ((ConfigBeanPrototype)elem.m_configPrototype).removeInstance(elem);
            }
            
            // update
            elem.m_configPrototype = null;
            // Re-reads the element from the service so it reflects its new standalone state.
            elem.refresh();
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-unshare-ce-failed", new Object[] { elem.getName() }, e);
        }     
    }
    
    /**
     * Only elements of type "MAConfigBeanTypeType" become config types; a null element, a null
     * type or any other type gives null.
     */
    protected IConfigType dirElement2ConfigType(IDirElement dirElement) throws ConfigServiceException {

        try {
            if ( dirElement == null || dirElement.getIdentity().getType() == null ) {
                return null;
            } else if (dirElement.getIdentity().getType().equals("MAConfigBeanTypeType")) {
                return new ConfigTypeImpl(dirElement, this);
            } else {
                return null;
            }
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-de-2-ct-failed", e);
        }
    }
    
    /**
     * A null, empty or "ConfigElement" type gives a plain element, "MF_FILE" gives a bean file,
     * and a config type gives null. Any other type is treated as a bean type. For elements and
     * beans, isTemplate picks the prototype class over the instance class.
     */
    protected IConfigElement dirElement2ConfigElement(IDirElement dirElement) throws ConfigServiceException {
    
        try {
            if ( dirElement == null ) {
                return null;
            } else {
                if ( dirElement.getIdentity().getType() == null  
                    || dirElement.getIdentity().getType().equals("") 
                    || dirElement.getIdentity().getType().equals("ConfigElement") ) 
                {
                    if(dirElement.isTemplate()) {
                        return new ConfigElementPrototype(dirElement, this);
                    } else {
                        return new ConfigElementImpl(dirElement, this);
                    }
                } else if ( dirElement.getIdentity().getType().equals("MF_FILE") ) {
                    return new ConfigBeanFile(dirElement, this);
                } else if ( dirElement.getIdentity().getType().equals("MAConfigBeanTypeType") ) {
                    // config types are not config elements
                    return null;
                } else {
                    if(dirElement.isTemplate()) {
                        return new ConfigBeanPrototype(dirElement, this);
                    } else {
                        return new ConfigBeanImpl(dirElement, this);
                    }
                }
            }
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-de-2-ce-failed", e);
        }
    }
    
    /**
     * One registration of a listener: its filter and handback, either of which may be null. equals
     * compares all three, with a null filter or handback matching only null, and hashCode sums the
     * same three parts so equal registrations hash alike. The same triple added twice is therefore
     * kept once.
     */
    class ListenerRegistration {
        IConfigChangeListener m_listener = null;
        IConfigChangeFilter m_filter = null;
        Object m_handback = null;
        
        public ListenerRegistration(IConfigChangeListener listener, IConfigChangeFilter filter, Object handback) {
            m_listener = listener;
            m_filter = filter;
            m_handback = handback;
        }
        
        public boolean equals(Object other) {
            if ( other instanceof ListenerRegistration ) {
                ListenerRegistration reg = (ListenerRegistration)other;
                if ( m_listener.equals(reg.m_listener) 
                    && ( m_filter == null ? reg.m_filter == null : m_filter.equals(reg.m_filter) )
                    && ( m_handback == null ? reg.m_handback == null : m_handback.equals(reg.m_handback) ) )
                {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        
        public int hashCode() {
            return m_listener.hashCode() 
                + (m_filter == null ? 0 : m_filter.hashCode())
                + (m_handback == null ? 0 : m_handback.hashCode());
        }
    }
    
    /**
     * A null name registers for every element, since sendConfigChange also looks up the null key.
     * A null listener is refused. One listener may hold several registrations that differ in
     * filter or handback.
     */
    public void addConfigChangeListener(String name, IConfigChangeListener l, IConfigChangeFilter filter, Object handback) {
        if ( l == null ) throw new IllegalArgumentException();
        synchronized (m_listeners) {
            Map nameListeners = (Map)m_listeners.get(name);
            if ( nameListeners == null ) {
                nameListeners = new HashMap();
                m_listeners.put(name, nameListeners);
            }
            Set listenerMaps = (Set)nameListeners.get(l);
            if ( listenerMaps == null ) {
                listenerMaps = new HashSet();
                nameListeners.put(l, listenerMaps);
            }
            listenerMaps.add(new ListenerRegistration(l, filter, handback));
        }
    }

    /**
     * An unknown name or listener throws, while an unmatched filter and handback combination
     * removes nothing. Empty inner sets and maps are pruned so later lookups find no stale
     * entries.
     */
    public void removeConfigChangeListener(String name, IConfigChangeListener l, IConfigChangeFilter filter, Object handback) 
        throws ConfigServiceException
    {
        synchronized (m_listeners) {
            Map nameListeners = (Map)m_listeners.get(name);
            if ( nameListeners == null ) throw new ConfigServiceException("listener not registered");
            Set listenerMaps = (Set)nameListeners.get(l);
            if ( listenerMaps == null ) throw new ConfigServiceException("listener not registered");
            listenerMaps.remove(new ListenerRegistration(l, filter, handback));
            if ( listenerMaps.isEmpty() ) {
                nameListeners.remove(l);
                if ( nameListeners.isEmpty() ) {
                    m_listeners.remove(name);
                }
            }
        }
    }

    /**
     * Drops every registration of the listener under this name, whatever its filter or handback;
     * an unknown name or listener throws.
     */
    public void removeConfigChangeListener(String name, IConfigChangeListener l) 
        throws ConfigServiceException
    {
        synchronized (m_listeners) {
            Map nameListeners = (Map)m_listeners.get(name);
            if ( nameListeners == null ) throw new ConfigServiceException("listener not registered");
            Set listenerMaps = (Set)nameListeners.remove(l);
            if ( listenerMaps == null ) throw new ConfigServiceException("listener not registered");
        }
    }

    /**
     * Listeners for the change's own name are notified first, then the all-elements listeners. A
     * listener registered both ways receives the change twice. Listener calls run while holding
     * both this server's lock and the listener map lock.
     */
    protected synchronized void sendConfigChange(ConfigChange c) {
        synchronized (m_listeners) {
            Map nameListeners = (Map)m_listeners.get(c.getName());
            if ( nameListeners != null ) {  // listeners registered on the implicated element
                dispatchConfigChange(nameListeners, c);
            }
            nameListeners = (Map)m_listeners.get(null);
            if ( nameListeners != null ) {  // listeners registered for all elements
                dispatchConfigChange(nameListeners, c);
            }
        }
    }

    /**
     * Each registration receives its own copy of the change carrying its handback. A null filter
     * accepts everything, and a change type not listed in the switch reaches no listener.
     */
    protected void dispatchConfigChange(Map nameListeners, ConfigChange c) {
        for (Iterator allListeners = nameListeners.values().iterator(); allListeners.hasNext();) {
            for (Iterator listeners = ((Set)allListeners.next()).iterator(); listeners.hasNext();) {
                ListenerRegistration reg = (ListenerRegistration)listeners.next();
                // do filtering
                if ( reg.m_filter == null || reg.m_filter.isConfigChangeEnabled(c) ) {
                    // send to listener according to the change type
                    switch ( c.getChangeType() ) {
                        case ConfigChange.ELEMENT_ADDED: // element added
                            reg.m_listener.elementAdded(new ConfigChange(c, reg.m_handback));
                            break;
                        case ConfigChange.ELEMENT_DELETED: // element deleted
                            reg.m_listener.elementDeleted(new ConfigChange(c, reg.m_handback));
                            break;
                        case ConfigChange.ELEMENT_UPDATED: // element updated
                            reg.m_listener.elementUpdated(new ConfigChange(c, reg.m_handback));
                            break;
                        case ConfigChange.ELEMENT_REPLACED: // element replaced
                            reg.m_listener.elementReplaced(new ConfigChange(c, reg.m_handback));
                            break;
                        case ConfigChange.RENAME: // rename
                            reg.m_listener.rename(new ConfigChange(c, reg.m_handback));
                            break;
                        case ConfigChange.META_ATTRIBUTES_CHANGE: // meta attributes changed
                            reg.m_listener.metaAttributesChanged(new ConfigChange(c, reg.m_handback));
                            break;                            
                        case ConfigChange.FOLDER_ADDED: // folder added
                            reg.m_listener.folderAdded(new ConfigChange(c, reg.m_handback));
                            break;
                        case ConfigChange.FOLDER_DELETED: // folder deleted
                            reg.m_listener.folderDeleted(new ConfigChange(c, reg.m_handback));
                            break;                            
                    }
                }
            }
        }
    }

    /* Transaction methods - will throw exceptions here */
    public synchronized void commit() throws ConfigServiceException {
        // A plain server has no transaction to commit, roll back, flush or nest, so these four
        // methods always throw.
        throw new ConfigServiceException("cs-commit-not-transacted");
    }
    
    public synchronized void rollback() throws ConfigServiceException {
        throw new ConfigServiceException("cs-rollback-not-transacted");
    }

    public synchronized void flush() throws ConfigServiceException {
        throw new ConfigServiceException("cs-flush-not-transacted");
    }
    
    public synchronized IConfigServer subtransaction() throws ConfigServiceException {
        throw new ConfigServiceException("cs-subtransaction-not-transacted");
    }
    
    /* Cache Management */

    /** cache state transition */
    protected void elementCreated(ConfigElementImpl elem) throws ConfigServiceException {
        // The element is cached and its directory name recorded, and it starts in NEW_STATE.
        getElementCache().add(elem.getName(), "", elem);
        elem.setDirectoryElementName(elem.getName());
        
        elem.setState(ConfigElementImpl.NEW_STATE);
    }
    
    /** cache state transition */
    protected void elementLoaded(ConfigElementImpl elem) throws ConfigServiceException {
        // load
        getElementCache().add(elem.getName(), "", elem);
        // The element is cached, its directory name recorded, and it is marked unmodified.
        elem.setDirectoryElementName(elem.getName());
        
        elem.setState(ConfigElementImpl.UNMODIFIED_STATE);
    }
    
    /** cache state transition */
    protected void elementStored(ConfigElementImpl elem) throws ConfigServiceException {
        // update, store
        elem.setDirectoryElementName(elem.getName());
        
        // The cache is not touched here; only the directory name and the unmodified state are
        // updated.
        elem.setState(ConfigElementImpl.UNMODIFIED_STATE);
    }
    
    /** cache state transition */
    protected void elementRefreshed(ConfigElementImpl elem) throws ConfigServiceException {
        // Only the state changes.
        elem.setState(ConfigElementImpl.UNMODIFIED_STATE);
    }
    
    /** cache state transition */
    protected void elementModified(ConfigElementImpl elem) throws ConfigServiceException {
        // update
        if (!elem.isNew())
            elem.setState(ConfigElementImpl.MODIFIED_STATE);
    }
    
    /** cache state transition */
    protected void elementRenamed(String oldName, String newName, ConfigElementImpl elem) throws ConfigServiceException {
        // An element already in the service is renamed there at once. A new element only has its
        // directory name changed. The cache entry is added under the new name before the old one
        // is removed.
        try { 
            if (!elem.isNew()) {
                m_ds.rename( oldName, newName );
            } else {
                elem.setDirectoryElementName(newName);
            }
            
            // update the cache
            getElementCache().add(newName, "", elem);
            getElementCache().remove(oldName, "");
        } catch (ConfigServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigServiceException("cs-element-rename-failed", 
                new Object[] { oldName, newName }, e);
        }
    }
    
    /** cache state transition */
    protected void elementRemoved(ConfigElementImpl elem) throws ConfigServiceException {
        // Delete from cache      
        getElementCache().remove(elem.getName() ,"");
        
        elem.setState(ConfigElementImpl.REMOVED_STATE);
    }
    
    /** cache state transition */
    protected void elementRemoved(String path) throws ConfigServiceException {
        // Delete from cache.
        ConfigElementImpl elem = (ConfigElementImpl)getElementCache().lookup(path, "");
        if ( elem != null ) {
            getElementCache().remove(path ,"");
            elem.setState(ConfigElementImpl.REMOVED_STATE);
        }
    }
    
	public IConfigPath[] getReferences(String name) throws ConfigServiceException {
	    try {
    		IConfigPath[] res = null;
    		
	    	// Each AttributeName is wrapped as a ConfigPathImpl, in the same order.
	    	AttributeName[] paths = m_ds.getReferences(name);
	    	
		    res = new IConfigPath[paths.length];
		
    		for(int x=0;x<res.length;x++)
	    		res[x] = new ConfigPathImpl(paths[x]);
		
    		return res;
	    } catch (Exception e) {
            throw new ConfigServiceException("cs-get-references-failed", new Object[] { name }, e);
    	}
	}
	
	public void revertToTemplate(String folder, IConfigPath[] paths) throws ConfigServiceException {
	    try {
	        AttributeName[] dsPaths = new AttributeName[paths.length];
	        // Loads the element for the folder (from the cache or the service) so each path can be
	        // translated into a directory attribute name. The revert itself is then one service
	        // call.
	        IConfigElement element = loadConfigElement(folder);
	        for ( int i = 0; i<dsPaths.length; ++i ) {
	            dsPaths[i] = ((ConfigPathImpl)paths[i]).toAttributeName(element);
	            debugPrintln("reverting " + dsPaths[i].toString()
	                + " (" + folder + ")");
	        }
	        m_ds.revertToTemplate(folder, dsPaths);
	    } catch (ConfigServiceException e) {
	        throw e;
	    } catch (Exception e) {
	        throw new ConfigServiceException("cs-revert-to-template-failed", e);
	    }
	}
    
    /* Debug */
    protected void debugPrintln(String msg) {
        debugPrintln(msg, null);
    }
    /**
     * Each line starts with "CL(hash): ", with "txn" in front on a transacted server. When a
     * transaction is given, it is printed too, followed by a cache dump.
     */
    protected void debugPrintln(String msg, IDSTransaction txn) {
        if ( !DEBUG ) return;
        StringBuffer buf = new StringBuffer();
        if ( isTransacted() ) {
            buf.append("txn");
        }
        buf.append("CL(").append(hashCode()).append("): ");
        buf.append(msg);
        System.err.println(buf.toString());
        if ( txn != null ) {
            System.err.print(Util.txnToString(txn));
            dumpCache();
        }

    }
    /**
     * Prints each cached element with the name of its state, taken from STATES_DEBUG by its state
     * index.
     */
    protected void dumpCache() {
        if ( !DEBUG ) return;
        System.err.println(new StringBuffer().append("CL(").append(hashCode()).append("): ").append("Cache").toString());
        Iterator elems = getElementCache().getObjects().iterator();
        while ( elems.hasNext() ) {
            ConfigElementImpl elem = (ConfigElementImpl)elems.next();
            System.err.println(new StringBuffer().append("    ").append(elem.getName()).append(" ").append("State=").append(ConfigElementImpl.STATES_DEBUG[elem.getState()]).toString());
        }
    }

    /* Updates cached config types when their initial values change in the directory. */
    class ConfigTypeChangeHandler implements IElementChangeHandler {
        /**
         * The server whose type cache is updated; locking on it keeps updates in step with the
         * server's synchronized methods.
         */
        private ConfigServer m_cs;

        public ConfigTypeChangeHandler(ConfigServer cs) {
            m_cs = cs;
        }

        /**
         * Acts only on updates under "/mx" whose delta touches "initialValues". The type name is
         * the last path segment and the version the one before it: "/mx/t/v2/Foo" gives type "Foo"
         * with version "v2". Only a type already cached is changed, and any failure is ignored.
         */
        public void handleElementChange(IElementChange change) {
            synchronized (m_cs) {
                IBasicElement element = change.getElement();
                String name = element.getIdentity().getName();
                if ( name.startsWith("/mx") && change.getChangeType() == ConfigChange.ELEMENT_UPDATED && hasInitialValue(element) ) {
                    try {
                        getInitialValue(element);
                        int sep = name.lastIndexOf('/');
                        String typeName = name.substring(sep + 1);
                        String parentPath = name.substring(0, sep);
                        String typeVersion = parentPath.substring(parentPath.lastIndexOf('/') + 1);
                        IConfigType type = m_cs.loadConfigTypeFromLocal(typeName, typeVersion);
                        if ( type != null ) {
                            ((ConfigTypeImpl)type).setInitialValues(getInitialValue(element), false);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }

        /**
         * True only for a delta element whose delta attribute set lists "initialValues" as
         * deleted, modified or new.
         */
        private boolean hasInitialValue(IBasicElement element) {
            if ( element instanceof IDeltaElement ) {
                Object deltaAttributes = ((IDeltaElement)element).getDeltaAttributes();
                if ( deltaAttributes instanceof IDeltaAttributeSet ) {
                    IDeltaAttributeSet delta = (IDeltaAttributeSet)deltaAttributes;
                    if ( inArray(delta.getDeletedAttributesNames(), "initialValues")
                        || inArray(delta.getModifiedAttributesNames(), "initialValues")
                        || inArray(delta.getNewAttributesNames(), "initialValues") ) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The array must not be null; the match is on string equality.
         */
        private boolean inArray(String[] values, String value) {
            for ( int i = 0; i < values.length; ++i ) {
                if ( values[i].equals(value) ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Gives null when "initialValues" was deleted or when the delta reports it as not
         * modified; otherwise it gives the string form of the new value.
         */
        private String getInitialValue(IBasicElement element) {
            String value = null;
            if ( element instanceof IDeltaElement ) {
                Object deltaAttributes = ((IDeltaElement)element).getDeltaAttributes();
                if ( deltaAttributes instanceof IDeltaAttributeSet ) {
                    IDeltaAttributeSet delta = (IDeltaAttributeSet)deltaAttributes;
                    if ( !inArray(delta.getDeletedAttributesNames(), "initialValues") ) {
                        try {
                            value = delta.getNewValue("initialValues").toString();
                        } catch (NotModifiedAttException e) {
                            // not modified - leave null
                        }
                    }
                }
            }
            return value;
        }
    }
}
