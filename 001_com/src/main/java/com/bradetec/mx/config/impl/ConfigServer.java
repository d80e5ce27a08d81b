/*
 * Adapts a directory service connection into a configuration server. It loads directory elements
 * and turns them into config elements, beans, bean files and config types, keeping each loaded or
 * created object in a per-server element cache (keyed by name) or type cache (keyed by name and
 * version). Modifications are written back through directory transactions or admin setElements
 * calls. Public store methods first collect and validate the modified objects, including
 * sub-elements, then pass them to the protected underscore methods, which execute the write and
 * update cache state through the element* callbacks. When listening, handlers registered with the
 * directory feed sendConfigChange, which fans changes out to listeners registered per element
 * name, or for every name under the null key.
 */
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
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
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

public class ConfigServer implements IConfigServer
{
    /**
     * Read once at class load from the debug.cl system property. Only "true", in any letter case,
     * turns on the output of debugPrintln and dumpCache.
     */
    protected static final boolean DEBUG = System.getProperty("debug.cl", "false").equalsIgnoreCase("true");
    protected IDirectoryFileSystemService m_ds = null; // connection to directory service
    /**
     * Receives file-system element changes and name changes from the directory. It is non-null
     * only while registered, which is exactly what isListening reports.
     */
    private ConfigChangeDispatcher  m_configChangeDispatcher = null;
    /**
     * Receives admin element changes so that cached config types can pick up new initial values.
     * It is set by registerElementChangeListener and cleared by unregisterElementChangeListener.
     */
    private IElementChangeHandler m_typeChangeHandler = null;
    /**
     * Holds config types keyed by type name plus version. Local type lookups consult it before
     * asking the parent server or the directory.
     */
    protected Cache m_typeCache = new Cache();
    /**
     * Holds config elements keyed by element name, with a fixed second key that is the same for
     * every entry. Load methods return these cached instances in place of freshly read ones.
     */
    protected Cache m_elementCache = new Cache();
    protected IConfigServer m_parent = null; // server this one was connected from, if any
    /**
     * Final, so the mode cannot change after construction. It is forwarded as the second flag on
     * most directory reads, and the no-argument constructor fixes it to false.
     */
    protected final boolean m_writeable; // true if connected in writeable mode
    /**
     * Lets close run its body only once. Every later call returns immediately.
     */
    protected boolean m_closed = false;
    protected boolean m_filterDefaults = true;

    /**
     * Leaves m_ds null. Every method that checks m_ds therefore throws its not-connected error,
     * and isListening returns false.
     */
    public ConfigServer ()
    {
        m_writeable = false;
    }

    /**
     * Delegates with listening switched on, so change handlers are registered with the directory.
     */
    public ConfigServer (IDirectoryFileSystemService ds, boolean writeable) throws ConfigServiceException
    {
        this(ds, writeable, true);
    }

    public ConfigServer (IDirectoryFileSystemService ds, boolean writeable, boolean listen) throws ConfigServiceException
    {
        // Only admin-capable services are accepted, because type loading, type storing and type
        // removal cast m_ds to IDirectoryAdminService.
        if (!(ds instanceof IDirectoryAdminService))
        {
            throw new ConfigServiceException ("cs-connect-failed");
        }

        try {
            m_ds = ds;
            m_writeable = writeable;
            // Registration must follow the assignment of m_ds, because
            // registerElementChangeListener throws a not-connected error while m_ds is null.
            if (listen)
            {
                registerElementChangeListener();
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            // For failures other than ConfigServiceException, m_ds is cleared before wrapping, so
            // the object reports not-connected from then on.
            m_ds                = null;
            throw new ConfigServiceException ("cs-connect-failed", e);
        }
    }

    protected void finalize() throws Throwable
    {
        // Only prints when DEBUG is on; otherwise it just chains to the superclass finalizer.
        debugPrintln("finalize");
        super.finalize();
    }

    public void close() throws ConfigServiceException // client interface
    {
        close(true);
    }

    /**
     * Sets m_closed before taking the lock, so a second call returns at once. Inside the lock it
     * optionally unregisters the directory handlers, then drops m_ds and m_parent. Methods that
     * check m_ds then fail with not-connected, and local type lookups stop consulting the parent.
     */
    public void close(boolean unregisterChangeListener) throws ConfigServiceException
    {
        if (!m_closed)
        {
            m_closed = true;
            synchronized (this)
            {
                debugPrintln("close");
                if (unregisterChangeListener)
                {
                    unregisterElementChangeListener();
                }

                m_ds = null;
                m_parent = null;
            }
        }
    }

    public IConfigServer connect() throws ConfigServiceException
    {
        // The new server shares this server's directory connection and copies its writeable and
        // listening flags.
        IConfigServer server = ConfigServerFactory.connectConfigServer(m_ds, isWriteable(), isListening());
        ((ConfigServer) server).setServerParent(this);

        return server;
    }

    public IConfigServer connectTransacted() throws ConfigServiceException
    {
        // The factory is given only the directory connection; no mode flags are forwarded for the
        // transacted server.
        IConfigServer server = ConfigServerFactory.connectTransactedConfigServer(m_ds);
        ((ConfigServer) server).setServerParent(this);

        return server;
    }

    protected void setServerParent(IConfigServer parent)
    {
        m_parent = parent;
    }

    /*
     * return true if connected with ability to register config change listeners
     */
    public boolean isListening()
    {
        // False both when the server was built with listen off and when m_ds does not implement
        // IDirectoryFileSystemNotifications, since in that case no dispatcher is created.
        return m_configChangeDispatcher != null;
    }

    /*
     * return true if didn't connect in read only mode
     */
    public boolean isWriteable()
    {
        return m_writeable;
    }

    public boolean isTransacted()
    {
        // The base server is never transacted. debugPrintln uses this to decide whether to add the
        // txn prefix.
        return false;
    }

    public String getConfigServerURL()
    {
        return null;
    }

    public void setFilterDefaults(boolean filterDefaults)
    {
        m_filterDefaults = filterDefaults;
    }

    public synchronized void storeConfigElements(IConfigElement[] configElements, String[] deleteElements)
      throws ConfigServiceException // client interface
    {
         // elements holds what will actually be written, in first-seen order; ceList holds each
         // given element followed by its sub-elements.
         List elements = new ArrayList();
         List ceList = new ArrayList();

         if (configElements != null)
         {
             for (int iCE=0; iCE < configElements.length; iCE++)
             {
                 ceList.add((IConfigElement)configElements[iCE]);
                 // Every passed element must be a ConfigElementImpl, because its sub-elements are
                 // read through that class.
                 ceList.addAll(((ConfigElementImpl)configElements[iCE]).getSubElements());
             }
         }

         Iterator i = ceList.iterator();

         while (i.hasNext())
         {
             IConfigElement configElement = (IConfigElement)i.next();
             // A removed element anywhere in the batch aborts the whole call before anything is
             // written. Unmodified elements are skipped without error.
             if (configElement.isRemoved())
             {
                throw new ConfigServiceException ("cs-store-ces-already-removed", new Object[] {configElement.getName()});
            }
             else if (configElement.isModified())
             {
                 try {
                    // Each modified element must pass validateComplete. The contains check keeps
                    // an element that appears both directly and as a sub-element from being
                    // written twice.
                    configElement.validateComplete();
                    if (!elements.contains(configElement))
                    {
                        elements.add(configElement);
                    }
                }
                catch (ConfigServiceException e) {
                    throw e;
                }
                catch (Exception e) {
                    // Non-service failures during validation are wrapped under the generic store
                    // error, so callers see only ConfigServiceException.
                    throw new ConfigServiceException ("cs-store-ces-failed", e);
                }
            }
        }

         // Even when nothing is modified, an empty array is passed on, so deleteElements is still
         // executed.
         configElements = (IConfigElement[])elements.toArray(new IConfigElement[elements.size()]);
         _storeConfigElements(configElements, deleteElements);
    }

    /**
     * Builds a single transaction: deletions first, then for each element one create, update or
     * blob-attach entry, plus an optional meta-attribute entry. It executes the transaction under
     * the lock and only then marks elements stored and evicts deleted names. If executeTransaction
     * throws, this method calls neither elementStored nor elementRemoved.
     */
    protected void _storeConfigElements(IConfigElement[] configElements, String[] deleteElements)
      throws ConfigServiceException
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-store-ces-not-connected");
        }

        try {
            IDSTransaction txn = m_ds.createTransaction();

            if (deleteElements != null)
            {
                for (int i=0; i<deleteElements.length; i++)
                {
                    txn.addDeleteElement(deleteElements[i]);
                }
            }
            for (int i=0; i<configElements.length; i++)
            {
                // Elements are bound to the server that created or loaded them. An element from
                // any other server aborts the build before the transaction is executed.
                if (((ConfigElementImpl)configElements[i]).m_configServer != this)
                {
                    throw new ConfigServiceException ("cs-store-ces-wrong-cs", new Object[] {configElements[i].getName()});
                }
                else
                {
                    InputStream blob = null;
                    // The pending blob is captured before doneUpdate runs. When it is present, the
                    // delta is attached together with the blob instead of being added as a plain
                    // create or update.
                    if (((ConfigElementImpl)configElements[i]).m_blob != null)
                    {
                        blob = ((ConfigElementImpl)configElements[i]).m_blob;
                    }

                    IBasicElement delta = ((ConfigElementImpl)configElements[i]).doneUpdate();

                    if (blob != null)
                    {	// then add the attach Blob txn
                        txn.addAttachBlob(delta, blob);
                    }
                    else
                    {	// doneUpdate returns either create or update
                        // A delta (IDeltaDirElement) means the element already exists and is
                        // updated; a full IDirElement means a new element to create.
                        if (delta instanceof IDeltaDirElement)
                        {
                            txn.addUpdateElement((IDeltaDirElement)delta, true);
                        }
                        else if (delta instanceof IDirElement)
                        {
                            txn.addCreateElement((IDirElement)delta);
                        }
                    }

                    // Meta attributes travel in the same transaction as their element. The tool
                    // meta attributes are combined into the stored form and converted to a HashMap
                    // first.
                    if (configElements[i].isMetaAttributesModified())
                    {
                        Map metaAttributes = Util.combineToolMetaAttributes ((Map) configElements[i].getMetaAttributes());
                        txn.addSetAttributes(configElements[i].getName(), Util.mapToHashMap (metaAttributes));
                    }
                }
            }
            // The lock on this is reentrant, since synchronized callers already hold it. Execution
            // and the cache updates that follow run as one step relative to other synchronized
            // methods and to the type change handler.
            synchronized (this)
            {
                debugPrintln("ConfigServer:_storeConfigElements transaction =", txn);
                m_ds.executeTransaction(txn);
                for (int i=0; i<configElements.length; i++)
                {
                    // After a successful write each element gets its directory name synced and its
                    // state set to loaded.
                    elementStored((ConfigElementImpl)configElements[i]);
                }
                if (deleteElements != null)
                {
                    for (int i=0; i<deleteElements.length; i++)
                    {
                        // Names that were never cached are ignored; cached ones are evicted and
                        // marked removed.
                        elementRemoved(deleteElements[i]);
                    }
                }
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-store-ces-failed", e);
        }
    }

    public synchronized void storeConfigType(IConfigType configType)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            // Fails fast with the type's name before anything else is attempted.
            throw new ConfigServiceException ("cs-store-ct-not-connected", new Object[] {configType.getName()});
        }

        try {
            IConfigType[] configTypes = {configType};

            // Wrapped into a one-element array and delegated with no types to delete.
            storeConfigTypes(configTypes, null);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-store-ct-failed", new Object[] {configType.getName()}, e);
        }
    }

    public synchronized void storeConfigTypes(IConfigType[] configTypes, String[] deleteTypes)
      throws ConfigServiceException // client interface
    {
        // A HashSet collapses duplicates, so the order in which types are written is not the order
        // in which they were passed.
        HashSet elements = new HashSet();

        for (int i=0; i<configTypes.length; i++)
        {
            // A removed type aborts the whole call before anything is written. Unmodified types
            // are skipped, though their sub-elements are still examined.
            if (((ConfigTypeImpl)configTypes[i]).isRemoved())
            {
                throw new ConfigServiceException ("cs-store-cts-already-removed", new Object[] {configTypes[i].getName()});
            }
            if (((ConfigTypeImpl)configTypes[i]).isModified())
            {
                try {
                    elements.add(configTypes[i]);
                }
                catch (Exception e) {
                    throw new ConfigServiceException ("cs-store-cts-failed", e);
                }
            }
            // Each sub-element is checked the same way. The error for a removed sub-element
            // carries the name of the top-level type being walked.
            for (Iterator iterator = ((ConfigTypeImpl)configTypes[i]).getSubElements().iterator(); iterator.hasNext();)
            {
                ConfigTypeImpl configType = (ConfigTypeImpl)iterator.next();
                if (configType.isRemoved())
                {
                    throw new ConfigServiceException ("cs-store-cts-already-removed", new Object[] {configTypes[i].getName()});
                }
                if (configType.isModified())
                {
                    try {
                        elements.add(configType);
                    }
                    catch (Exception e) {
                        throw new ConfigServiceException ("cs-store-cts-failed", e);
                    }
                }
            }
        }

        configTypes = (IConfigType[])elements.toArray(new IConfigType[0]);
        _storeConfigTypes(configTypes, deleteTypes);
    }

    /**
     * Turns each type into its delta with doneUpdate and makes sure the type's directory exists.
     * All deltas and deletions then go to the directory in a single admin setElements call.
     * Directories are created one type at a time before that call, so a failure there stops the
     * method before setElements runs. No cache updates happen here.
     */
    protected void _storeConfigTypes(IConfigType[] configTypes, String[] deleteTypes)
      throws ConfigServiceException
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-store-cts-not-connected");
        }

        try {
            IBasicElement[] deltas = new IBasicElement[configTypes.length];
            for (int i=0; i<configTypes.length; i++)
            {
                IBasicElement delta = ((ConfigTypeImpl)configTypes[i]).doneUpdate();
                // createDirectory walks up the path and creates any missing parent directories
                // before the leaf.
                createDirectory(((ConfigTypeImpl)configTypes[i]).getDSDirectory());
                deltas[i] = delta;
            }

            synchronized (this)
            {
                ((IDirectoryAdminService)m_ds).setElements(deltas, deleteTypes, null);
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-store-cts-failed", e);
        }
    }

    /**
     * Re-reads the element by its current name, passing true for both flags whatever the
     * connection mode, and replaces the object's contents in place. The instance and its cache
     * entry stay the same.
     */
    protected void refreshElement(IConfigElement configElement)
      throws ConfigServiceException
    {
        try {
            ((ConfigElementImpl)configElement).refreshFromDSElement(m_ds.getFSElement(
                                                                        configElement.getName(), true, true));
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-refresh-ce-failed", e);
        }
    }

    /**
     * Types are read through the file-system view under their directory-service name, and the type
     * is repopulated from that element together with this server.
     */
    protected void refreshType(IConfigType configType)
      throws ConfigServiceException
    {
        try {
            String             dsName      = ((ConfigTypeImpl)configType).getDSName();
            IDirElement dirElement   = m_ds.getFSElement(dsName, true, true);

            ((ConfigTypeImpl)configType).refreshFromDSElement(dirElement, this);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-refresh-ct-failed", e);
        }
    }

    public synchronized void storeConfigElement(IConfigElement configElement)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-store-ce-not-connected", new Object[] {configElement.getName()});
        }

        try {
            IConfigElement[] configElements = {configElement};

            // Wrapped into a one-element array and delegated with nothing to delete, so the same
            // validation and batching rules apply.
            storeConfigElements(configElements, null);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-store-ce-failed", new Object[] {configElement.getName()}, e);
        }
    }

    /**
     * Reads one element through the file-system view, forwarding m_writeable as the first flag. A
     * missing element comes back as null and is only logged; callers turn that null into a null
     * result. Any exception is wrapped with the element name.
     */
    protected IDirElement loadDirElement(String dirElementName)
      throws ConfigServiceException // intended for use only by ConfigTypeImpl and Query
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-load-de-not-connected", new Object[] {dirElementName});
        }

        try {
            IDirElement element = m_ds.getFSElement(dirElementName, m_writeable, true);

            if (element == null)
            {
                debugPrintln("loadDirElement for '"+dirElementName+"' > element == null");
            }

            return element;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-load-de-cant-load-element", new Object[] {dirElementName}, e);
        }
    }

    /**
     * Same contract as loadDirElement, but the element is read through the admin service's
     * getElement rather than the file-system view.
     */
    protected IDirElement loadDirTypeElement(String dirElementName)
      throws ConfigServiceException // intended for use only by ConfigTypeImpl and Query
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-load-de-not-connected", new Object[] {dirElementName});
        }

        try {
            IDirElement element = ((IDirectoryAdminService)m_ds).getElement(dirElementName, m_writeable, true);

            if (element == null)
            {
                debugPrintln("loadDirTypeElement for '"+dirElementName+"' > type element == null");
            }

            return element;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-load-de-cant-load-element", new Object[] {dirElementName}, e);
        }
    }

    /**
     * Resolves a name from the element cache first. In local-only mode a miss returns null without
     * contacting the directory; otherwise the element is read and converted. A cache miss with no
     * connection reaches loadDirElement, which throws the not-connected error, and a missing
     * element yields null.
     */
    protected IConfigElement loadConfigElement(String configElementName, boolean localOnly)
      throws ConfigServiceException
    {
        try {
            IConfigElement ce = null;
            ce = (IConfigElement)m_elementCache.lookup(configElementName, "");
            if (ce != null)
            {
                return ce;
            }
            if (localOnly)
            {
                return null;
            }

            return dirElement2ConfigElement(loadDirElement(configElementName));
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-load-ce-failed", new Object[] {configElementName}, e);
        }
    }

    public synchronized IConfigElement loadConfigElement(String configElementName)
      throws ConfigServiceException // client interface
    {
        return loadConfigElement(configElementName, false);
    }

    /**
     * Returns only an already cached element, or null, and never contacts the directory.
     */
    public synchronized IConfigElement loadLocalConfigElement(String configElementName)
      throws ConfigServiceException // client interface
    {
        return loadConfigElement(configElementName, true);
    }

    /**
     * Runs a full-element query and maps each result to a config object. A cached instance is
     * returned in place of the freshly read element, so callers share one object per name. Queries
     * with a select clause are rejected, because conversion needs whole elements.
     */
    public synchronized Set loadConfigElements(Query query)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-load-ces-not-connected");
        }

        if (query.getSelect() != null)
        {
            throw new ConfigServiceException ("cs-load-ces-query-w-select");
        }

        try {
            IDirElement[] elements = m_ds.getFSElements(query, m_writeable, true);

            HashSet set = new HashSet(elements.length);

            for (int i=0; i<elements.length; i++)
            {
                IConfigElement configElement = (IConfigElement)m_elementCache.lookup(
                                                    elements[i].getIdentity().getName(), "");
                if (configElement != null)
                {
                    set.add(configElement);
                }
                else
                {
                    set.add(dirElement2ConfigElement(elements[i]));
                }
            }

            return set;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
          throw new ConfigServiceException ("cs-load-ces-failed", e);
        }
    }

    /**
     * Same mapping as the query form, but elements are read from a directory path, and only
     * m_writeable is forwarded.
     */
    public synchronized Set loadConfigElements(String path)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-load-ces-not-connected");
        }

        try {
            IDirElement[] elements = m_ds.getFSElements(path, m_writeable);

            HashSet set = new HashSet(elements.length);

            for (int i=0; i<elements.length; i++)
            {
                IConfigElement configElement = (IConfigElement)m_elementCache.lookup(
                                                    elements[i].getIdentity().getName(), "");
                if (configElement != null)
                {
                    set.add(configElement);
                }
                else
                {
                    set.add(dirElement2ConfigElement(elements[i]));
                }
            }

            return set;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
          throw new ConfigServiceException ("cs-load-ces-failed", e);
        }
    }

    /**
     * Returns null when the element is missing, or when it is not cached in local-only mode. It
     * throws cs-load-cb-not-cb when the element exists but is not a bean, for example a plain
     * config element.
     */
    protected IConfigBean loadConfigBean(String configBeanName, boolean localOnly)
      throws ConfigServiceException
    {
        IConfigElement configElement = null;
        try {
            configElement = loadConfigElement(configBeanName, localOnly);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-load-cb-failed", new Object[] {configBeanName}, e);
        }

        if (configElement instanceof IConfigBean)
        {
            return (IConfigBean)configElement;
        }
        else
        {
            if (configElement == null)
            {
                return null;
            }
            else
            {
                throw new ConfigServiceException ("cs-load-cb-not-cb", new Object[] {configBeanName});
            }
        }
    }

    /**
     * Not synchronized and not cache-aware: it only returns names. The caller's from and where
     * clauses are copied into a new query whose select lists no attributes, so only identities
     * come back, and reads always pass false as the first flag.
     */
    public Set listConfigElements(Query query)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-list-ce-not-connected");
        }

        if (query.getSelect() != null)
        {
            throw new ConfigServiceException ("cs-list-ce-query-w-select");
        }

        try {
            Query identityOnlyQuery = new Query()
                                            .setFrom(query.getFrom())
                                            .setWhere(query.getWhere())
                                            .setSelect(new Select(new AttributeName[] {}));

            IDirElement[] elements = m_ds.getFSElements(identityOnlyQuery, false, true);

            HashSet set = new HashSet(elements.length);

            for (int i=0; i<elements.length; i++)
            {
                set.add(elements[i].getIdentity().getName());
            }

            return set;
        }
        catch (Exception e) {
          throw new ConfigServiceException ("cs-list-ce-failed", e);
        }
    }

    public synchronized IConfigType loadConfigType(String configBeanTypeName, String version)
      throws ConfigServiceException // client interface
    {
        return loadConfigType(configBeanTypeName, version, false);
    }

    /**
     * Checks this server's type cache and then each ancestor's cache through m_parent, and never
     * contacts the directory.
     */
    public synchronized IConfigType loadConfigTypeFromLocal(String configBeanTypeName, String version)
      throws ConfigServiceException // client interface
    {
        return loadConfigType(configBeanTypeName, version, true);
    }

    /**
     * Lookup order: this server's type cache, then in local-only mode the parent chain (each
     * parent repeats the same steps), then the directory. Local-only lookups return null on a miss
     * and never need a connection. Directory loads convert the name, for example type T at version
     * v, into its directory-service name and read it through the admin service. A non-type element
     * converts to null.
     */
    protected IConfigType loadConfigType(String configBeanTypeName, String version, boolean localOnly)
      throws ConfigServiceException
    {
        IConfigType configType = (IConfigType)m_typeCache.lookup(configBeanTypeName, version);

        if (configType != null)
        {
            return configType;
        }

        if (localOnly && m_parent != null)
        {
            // if local load only then ask parent
            configType = ((ConfigServer)m_parent).loadConfigType(configBeanTypeName, version, localOnly);
        }

        if (configType != null)
        {
            return configType;
        }

        if (localOnly)
        {
            return null;
        }

        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-load-ct-not-connected", new Object[] {configBeanTypeName, version});
        }

        try {
            configType = dirElement2ConfigType(loadDirTypeElement(
                                        ConfigTypeImpl.convertTypeName2DSName(configBeanTypeName, version)));

            return configType;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            // The error carries the type name, the version and the derived directory-service name,
            // so a bad mapping can be seen from the message alone.
            throw new ConfigServiceException ("cs-load-ct-failed", new Object[] {configBeanTypeName, version, ConfigTypeImpl.convertTypeName2DSName(configBeanTypeName, version)}, e);
        }
    }

    /**
     * Admin-service query for types. The from clause is rewritten into the type directory, which
     * changes the caller's Query object in place. Cached types with the same identity name and
     * release version are returned in place of new objects.
     */
    public synchronized Set loadConfigTypes(Query query)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-load-cts-not-connected");
        }

        if (query.getSelect() != null)
        {
            throw new ConfigServiceException ("cs-load-cts-query-w-select");
        }

        try {
            IDirElement[] elements = ((IDirectoryAdminService)m_ds).getElements(
                                                                    resetFromClause(query), m_writeable, true);

            Set set = new HashSet();

            for (int i=0; i<elements.length; i++)
            {
                IConfigType configType = (IConfigType)m_typeCache.lookup(
                                                        elements[i].getIdentity().getName(),
                                                        elements[i].getIdentity().getReleaseVersion());
                if (configType != null)
                {
                    set.add(configType);
                }
                else
                {
                    configType = dirElement2ConfigType(elements[i]);
                    if (configType != null)
                    {
                        // elements that are not config types convert to null and are skipped
                        set.add(configType);
                    }
                }
            }

            return set;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-load-cts-failed", e);
        }
    }

    /**
     * Deletes all names in one transaction, then marks every cached instance as removed. Names
     * that are not cached are only deleted in the directory. If the transaction fails, no cached
     * element is marked.
     */
    public synchronized void removeConfigElements(String[] configElements)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-remove-ces-not-connected");
        }

        try {
            IDSTransaction txn = m_ds.createTransaction();

            for (int i=0; i<configElements.length; i++)
            {
                txn.addDeleteElement(configElements[i]);
            }

            debugPrintln("ConfigServer:removeConfigElements transaction =", txn);
            m_ds.executeTransaction(txn);
            for (int i=0; i<configElements.length; i++)
            {
                IConfigElement element = loadLocalConfigElement(configElements[i]);
                if (element != null)
                {
                    ((ConfigElementImpl)element).setRemoved();
                }
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-remove-ces-failed", e);
        }
    }

    /**
     * Single-name form of removeConfigElements, with the same transaction and marking behaviour.
     */
    public synchronized void removeConfigElement(String configElementName)
      throws ConfigServiceException // client interface
    {
        try {
            removeConfigElements(new String[] {configElementName});
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-remove-ce-failed", new Object[] {configElementName}, e);
        }
    }

    /**
     * The cached type, if any, is marked removed before the directory delete runs. The delete goes
     * through the admin service under the converted directory-service name, with a null second
     * argument.
     */
    public synchronized void removeConfigType(String configTypeName, String version)
      throws ConfigServiceException // client interface
    {
        try {
            IConfigType type = loadConfigTypeFromLocal(configTypeName, version);
            if (type != null)
            {
                ((ConfigTypeImpl)type).setRemoved();
            }
            ((IDirectoryAdminService)m_ds).deleteElement (ConfigTypeImpl.convertTypeName2DSName(
                                                            configTypeName, version),
                                                          null);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-remove-ct-failed", new Object[] {configTypeName, version}, e);
        }
    }

    /**
     * Collapses every failure, including a null path, into false.
     */
    public boolean pathExists(String path)
    {
        try
        {
            return _pathExists(path);
        }
        catch (ConfigServiceException e)
        {
            return false;
        }
    }

    /**
     * The root path is always reported as existing without contacting the directory. Any other
     * path exists when the directory returns non-null meta attributes for it, and any exception is
     * wrapped.
     */
    public boolean _pathExists(String path)
        throws ConfigServiceException
    {
        if (path == null)
        {
            throw new ConfigServiceException ( "_pathExists needs non-null path parameter");
        }
        if (path.equals("/"))
        {
            return true;
        }
        try
        {
            return m_ds.getMetaAttributes(path) != null;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException ( "_pathExists failure", e);
        }
    }

   /**
     * Create a sequence of folders relative to root.
     * @param path - Sequence of folders matching the directory structure
     * @throws ConfigServiceException - Throws whenever path doesn't start with '/' or a folder
     *                                  can't be created
     */
    public void createPath(String path)
      throws ConfigServiceException
    {
        createPath(path, false);
    }

   /**
     * Create a sequence of folders relative to root. Intermediate folders that already exist are
     * accepted; whether the last folder may already exist is controlled by the second parameter.
     * @param path - Sequence of folders matching the directory structure
     * @param existingOK - if true, an already existing last folder is accepted
     * @throws ConfigServiceException - Throws whenever path doesn't start with '/' or a folder
     *                                  can't be created
     */
    public void createPath(String path, boolean existingOK)
        throws ConfigServiceException
    {
        // The path must be absolute. An empty string fails here with
        // StringIndexOutOfBoundsException, which is thrown unwrapped because it comes before the
        // try.
        if(path.charAt(0) != '/')
        {
            throw new ConfigServiceException ("cs-create-path-invalid-path", new Object[] {path});
        }

        try
        {
            // StringTokenizer skips empty tokens, so "//a///b" behaves like "/a/b". For "/a/b/c"
            // the loop creates "/a" and "/a/b" with existingOK true, and the last step creates
            // "/a/b/c" with the caller's flag. For "/" there are no tokens, so nextToken throws
            // and the failure is wrapped as cs-create-path-failed.
            StringTokenizer tokens = new StringTokenizer(path, "/");
            StringBuffer buf = new StringBuffer();

            while(tokens.countTokens() > 1)
            {
                buf.append("/").append(tokens.nextToken());
                m_ds.createFolder(buf.toString(), true);
            }

            buf.append("/").append(tokens.nextToken());
            m_ds.createFolder(buf.toString(), existingOK);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException ("cs-create-path-failed", new Object[] {path}, e);
        }
    }

    /**
     * Create a folder (a.k.a. sub directory)
     * @param path - Name of the folder to be created
     * @throws ConfigServiceException - Throws whenever the folder can't be created
     */
    public void createFolder(String path)
      throws ConfigServiceException // client interface
    {
        // No meta attributes are set and parents are not created, so the parent folder must
        // already exist.
        createFolder(path, null, false);
    }

    /**
     * Collects optional parent-folder creations, the folder creation itself and optional combined
     * meta attributes into one transaction, then executes it. Each directory call is made only
     * once the whole batch is built.
     */
    public void createFolder(String path, Map metaAttributes, boolean createParentDirs)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-create-folder-not-connected", new Object[] {path});
        }

        try {
            IDSTransaction txn = m_ds.createTransaction();

            if (createParentDirs) {
                createParentFolders (path, txn);
            }
            txn.addCreateFolder(path);

            if (metaAttributes != null) {
                txn.addSetAttributes(path, Util.mapToHashMap (Util.combineToolMetaAttributes(metaAttributes)));
            }

            debugPrintln("ConfigServer:createFolder transaction =", txn);
            m_ds.executeTransaction(txn);
       }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-create-folder-failed", new Object[] {path}, e);
        }
    }

    /**
     * Recurses before adding, so ancestors land in the transaction before descendants. Searching
     * from length-2 ignores a trailing slash. For "/a/b/c" the slashes found are at 4, then 2,
     * then 0; the recursion stops at 0, so "/a" and then "/a/b" are added, each with the flag set
     * to true.
     */
    private void createParentFolders (String path, IDSTransaction txn)
    {
        int lastSlash = path.lastIndexOf("/", path.length() - 2);
        if (lastSlash > 0) {
            String parentPath = path.substring(0, lastSlash);
            createParentFolders (parentPath, txn);
            txn.addCreateFolder (parentPath, true);
        }
    }

    /**
     * Adds creations for a missing folder and its missing ancestors to the caller's transaction
     * without executing it. A DirectoryServiceException from listFolders is taken to mean the
     * folder does not exist.
     */
    public void createFolder(String directoryName, IDSTransaction txn)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-create-folder-not-connected", new Object[] {directoryName});
        }

        try
        {
            m_ds.listFolders(directoryName);
        }
        catch (DirectoryServiceException e)
        {
            // The parent keeps its trailing slash. For "/a/b" the slash at index 2 gives "/a/",
            // and "/a/" in turn gives "/". A failing "/" stops the recursion, because lastIndexOf
            // from -1 returns -1.
            int lastSlash = directoryName.lastIndexOf("/", directoryName.length() - 2);
            if (lastSlash != -1)
            {
                createFolder(directoryName.substring (0, lastSlash + 1), txn);
                txn.addCreateFolder(directoryName);
            }
        }
        catch (ConfigurePermissionDeniedException e)
        {
            throw new ConfigServiceException ("cs-create-folder-failed", new Object[] {directoryName}, e);
        }
    }


   /**
    * Delete a folder (a.k.a sub directory).
     * @param path - Name of the folder to be deleted
     * @throws ConfigServiceException - Throws whenever the folder cannot be deleted
     */
    public void deleteFolder(String path)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-delete-folder-not-connected", new Object[] {path});
        }

        try {
                // Passed straight to the directory; every failure is wrapped with the folder path.
                m_ds.deleteFolder(path);
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-delete-folder-failed", new Object[] {path}, e);
        }
    }

    /**
     * Same walk-up pattern as the transactional createFolder, but through the admin service, and
     * each missing directory is created immediately, parents first. A DirectoryServiceException
     * from listDirectories is taken to mean the directory is missing. Creation failures are
     * wrapped with the name of the directory being created.
     */
    public void createDirectory(String directoryName)
      throws ConfigServiceException // intended for use only by ConfigTypeImpl and Query
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-create-dir-not-connected", new Object[] {directoryName});
        }

        try {
            ((IDirectoryAdminService)m_ds).listDirectories(directoryName);
        }
        catch (DirectoryServiceException e) {
            int lastSlash = directoryName.lastIndexOf("/", directoryName.length() - 2);
            if (lastSlash != -1) {
                createDirectory(directoryName.substring(0, lastSlash+1));
                try {
                    ((IDirectoryAdminService)m_ds).createDirectory(directoryName);
                }
                catch (DirectoryServiceException createException) {
                    throw new ConfigServiceException ("cs-create-dir-failed", new Object[] {directoryName}, createException);
            }
                catch (ConfigurePermissionDeniedException e1) {
                    throw new ConfigServiceException ("cs-create-dir-failed", new Object[] {directoryName}, e1);
            }
            }
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-create-dir-failed", new Object[] {directoryName}, e);
        }
    }

    /**
     * Rename a configuration or configuration type
     * @param oldName - Name of the configuration type or configuration to be renamed
     * @param newName - New name of the configuration type or configuration
     * @throws ConfigServiceException - Throws whenever the rename fails
     */
    public void rename(String oldName, String newName)
      throws ConfigServiceException // client interface
    {
        // m_ds is not null-checked here, so on a closed server the call fails inside the try and
        // is reported as cs-rename-failed.
        try {
            m_ds.rename(oldName, newName);
            // Cache keys are renamed only after the directory rename succeeds. Matching covers the
            // name itself and names below it, so "/a/b" matches "/a/b/c" but not "/a/bc".
            renameCacheElements(oldName, newName);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-rename-failed", new Object[] {oldName, newName}, e);
        }
    }

    /**
     * Re-keys every cached element whose name equals oldPrefix or lies below it. Each match is
     * removed under its old name, renamed in place, and added back under the name it reports
     * afterwards. An oldPrefix that already ends in "/" is used as the boundary unchanged.
     */
    protected void renameCacheElements (String oldPrefix, String newPrefix)
      throws ConfigServiceException // intended for use by rename
    {
        for (Iterator it = m_elementCache.getObjects().iterator(); it.hasNext();)
        {
            ConfigElementImpl configElement = (ConfigElementImpl)it.next();
            if (configElement.getName().equals(oldPrefix) ||
                configElement.getName().startsWith(oldPrefix.endsWith("/") ? oldPrefix : oldPrefix + "/"))
            {
                getElementCache().remove(configElement.getName(),"");
                configElement.rename(oldPrefix, newPrefix);
                getElementCache().add(configElement.getName(), "", configElement);
            }
        }
    }

    /**
     * Returns the tool meta attributes of every folder and configuration element under the "path" directory.
     * @param path - The name of the folder to list its contents
     * @return A set holding one map of meta attributes per listed object
     * @throws ConfigServiceException - Throws whenever the listing fails
     */
    public Set list(String path)
      throws ConfigServiceException // client interface
    {
        // Each directory entry's raw attribute map is split back into its tool meta attributes.
        // Entries are collected into a HashSet, so two entries with equal resulting maps appear
        // only once.
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-list-not-connected", new Object [] {path});
        }

        try {
            HashMap[] entries = m_ds.listFSAll (path);

            HashSet set = new HashSet(entries.length);

            for (int i=0; i<entries.length; i++)
            {
                set.add(Util.splitToolMetaAttributes ((Map)entries[i]));
            }

            return set;
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-list-failed", new Object [] {path}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-list-failed", new Object [] {path}, e);
        }
    }

    /**
     * Get the tool meta attributes for a given element name.
     * @param path - the element name
     * @return tool meta attributes in the form of a Map
     * @throws ConfigServiceException - Throws whenever the attributes can't be read
     */
    public Map getMetaAttributes(String path)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-get-meta-attrs-not-connected", new Object [] {path});
        }
        try {
            // Inverse of the combine step used by setMetaAttributes and createFolder: the stored
            // form is split back into tool meta attributes.
            return Util.splitToolMetaAttributes ((Map)m_ds.getMetaAttributes (path));
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-get-meta-attrs-failed", new Object [] {path}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-get-meta-attrs-failed", new Object [] {path}, e);
        }
    }

    /**
     * Store the tool meta attributes for a given element name.
     * @param path - the element name
     * @param metaAttributes - tool meta attributes in the form of a Map
     * @see #getMetaAttributes
     * @throws ConfigServiceException - Throws whenever metaAttributes is null or the attributes can't be stored
     */
    public void setMetaAttributes(String path, Map metaAttributes)
      throws ConfigServiceException // client interface
    {
        // A null map is rejected before the directory is contacted. m_ds is not checked, so a
        // closed server fails inside the try and is reported as cs-set-meta-attrs-failed.
        if(metaAttributes == null)
        {
            throw new ConfigServiceException ("cs-set-meta-attrs-is-null", new Object [] {path});
        }

        try {
            m_ds.setMetaAttributes (path, Util.mapToHashMap (Util.combineToolMetaAttributes(metaAttributes)));
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-set-meta-attrs-failed", new Object [] {path}, e);
        }
    }

    /**
     * Returns a list of the names of all folders in the config directory that are in the given "path" folder
     * @param path - the folder name
     * @throws ConfigServiceException - Throws whenever the listing fails
     */
    public Set listFolders(String path)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-list-folders-not-connected", new Object [] {path});
        }

        try {
            // Only the folder name is kept from each listing entry, under the _FOLDER_NAME key.
            HashMap[] directories = m_ds.listFolders (path);

            HashSet set = new HashSet(directories.length);
            for (int i=0; i<directories.length; i++)
            {
                set.add(directories[i].get("_FOLDER_NAME"));
            }
            return set;
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-list-folders-failed", new Object [] {path}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-list-folders-failed", new Object [] {path}, e);
        }
    }

    /**
     * Returns a list of the names of all configuration elements in the config directory(NOT FOLDER!) that are in the given "path" folder
     * @param path - the folder name
     * @throws ConfigServiceException - Throws whenever the listing fails
     */
    public Set listConfigElements(String path)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-list-ces-not-connected", new Object [] {path});
        }

        try {
            HashMap[] elements = m_ds.listFSElements (path);

            HashSet set = new HashSet(elements.length);
            for (int i=0; i<elements.length; i++)
            {
                // Entries without an element identity are skipped, so the set holds only element
                // names.
                IElementIdentity id = (IElementIdentity)elements[i].get("_ELEMENT_IDENTITY");
                if (id != null) {
                    set.add(id.getName());
                }
            }
            return set;
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-list-ces-failed", new Object [] {path}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-list-ces-failed", new Object [] {path}, e);
        }
    }

    public IBlob getBlob (String name)
      throws ConfigServiceException // client interface
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-get-blob-not-connected", new Object [] {name});
        }

        try {
            // m_writeable is forwarded as the second flag, as with element reads.
            return m_ds.getFSBlob(name, m_writeable);
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-get-blob-failed", new Object [] {name}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-get-blob-failed", new Object [] {name}, e);
        }
    }

    /**
     * Convert a storage name to a logical name
     * @param name - storage name to convert
     * @return logical name
     * @throws ConfigServiceException - Throws whenever the conversion fails
     */
    public String storageToLogical(String name)
        throws ConfigServiceException
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-storage-to-logical-not-connected", new Object [] {name});
        }

        try {
            // Straight pass-through to the directory; both declared failure types are wrapped with
            // the name.
            return m_ds.storageToLogical (name);
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-storage-to-logical-failed", new Object [] {name}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-storage-to-logical-failed", new Object [] {name}, e);
        }
    }

    /**
     * Convert a logical name to a storage name
     * @param name - logical name to convert
     * @return storage name
     * @throws ConfigServiceException - Throws whenever the conversion fails
     */
    public String logicalToStorage(String name)
        throws ConfigServiceException
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-logical-to-storage-not-connected", new Object [] {name});
        }

        try {
            // Straight pass-through; exportDSBootConfiguration and
            // exportContainerBootConfiguration depend on it.
            return m_ds.logicalToStorage (name);
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException ("cs-logical-to-storage-failed", new Object [] {name}, e);
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException ("cs-logical-to-storage-failed", new Object [] {name}, e);
        }
    }

    /**
     * Gets references to the element.
     * @param configElementName Name of element to get references to.
     * @return Array containing the paths
     * @throws ConfigServiceException - Throws whenever the references can't be read
     */
    public IConfigPath[] getReferences(String configElementName)
        throws ConfigServiceException
    {
        try {
            // Each referencing attribute name is wrapped in a ConfigPathImpl, in the order the
            // directory returned them.
            AttributeName[] attributeNames = m_ds.getReferences(configElementName);
            IConfigPath[] configPaths = new IConfigPath[attributeNames.length];

            for (int i=0; i<configPaths.length; i++)
            {
                configPaths[i] = new ConfigPathImpl(attributeNames[i]);
            }

            return configPaths;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-get-references-failed", new Object[] {configElementName}, e);
        }
    }

    /**
     * Revert the attributes in an element to the values of the element's template
     * @param configElement - Config Element to have the attributes to made to revert to template
     * @param attributes - Array of attributes to be changed. The attributes are listed in an array
     *                     of IConfigPaths.
     * @throws ConfigServiceException - Throws whenever the revert fails
     */
    public void revertToTemplate(String configElement, IConfigPath attributes[])
        throws ConfigServiceException
    {
        try {
            AttributeName attributeNames[] = new AttributeName[attributes.length];
            // The element is loaded, from the cache when present, so that each path can be turned
            // into an attribute name against it. Every path is converted before the directory is
            // called, so one bad path aborts the revert without touching the directory.
            IConfigElement ce = loadConfigElement(configElement);
            for (int i=0; i<attributes.length; i++)
            {
                attributeNames[i] = ((ConfigPathImpl)attributes[i]).toAttributeName(ce);
                debugPrintln("reverting "+ attributeNames[i].toString()+" ("+configElement+")");
            }

            m_ds.revertToTemplate(configElement, attributeNames);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-revert-to-template-failed", e);
        }
    }

    /**
     * Redirects a type query into the type directory, changing the passed Query in place. A
     * directory source is replaced outright. Each element-list name keeps only its last segment:
     * "/x/y/Foo" becomes "/mx/configTypes/Foo". A name without any slash makes substring(-1)
     * throw, which loadConfigTypes reports as cs-load-cts-failed. Other source kinds pass through
     * unchanged.
     */
    private Query resetFromClause(Query query) {
        if (query.getFrom() instanceof FromDirectory) {
            query.setFrom (new FromDirectory ("/mx/configTypes"));
        }
        else if (query.getFrom() instanceof FromElementList) {
            String list[] = ((FromElementList) query.getFrom()).getElementNames();
            String newList[] = new String[list.length];
            for (int i = 0; i < list.length; i++) {
                int indx = list[i].lastIndexOf ("/");
                newList[i] = "/mx/configTypes" + list[i].substring(indx);
            }

            query.setFrom(new FromElementList(newList));
        }
        return query;
    }

    /**
     * Final, because the constructor calls it and a subclass override would run before the
     * subclass is initialized. Each handler is created at most once, and only when m_ds implements
     * the matching notification interface.
     */
    protected final void registerElementChangeListener()
      throws ConfigServiceException // intended for use by constructor only
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException ("cs-register-escl-not-connected");
        }

        if(m_configChangeDispatcher == null && m_ds instanceof IDirectoryFileSystemNotifications)
        {
            // A single dispatcher object receives both element changes and name changes.
            m_configChangeDispatcher = new ConfigChangeDispatcher(this);
            m_ds.registerFSElementChangeHandler(m_configChangeDispatcher);
            m_ds.registerNameChangeHandler (m_configChangeDispatcher);
        }

        if (m_typeChangeHandler == null && m_ds instanceof IDirectoryAdminNotifications)
        {
            m_typeChangeHandler = new ConfigTypeChangeHandler(this);
            ((IDirectoryAdminNotifications)m_ds).registerElementChangeHandler (m_typeChangeHandler);
        }
    }

    /**
     * The type handler is unregistered first. Each field is cleared only after its unregistration
     * succeeds, so a failure leaves it set and skips the rest.
     */
    protected void unregisterElementChangeListener()
      throws ConfigServiceException
    {
        if (m_typeChangeHandler != null && m_ds instanceof IDirectoryAdminNotifications)
        {
            try {
                ((IDirectoryAdminNotifications)m_ds).unregisterElementChangeHandler (m_typeChangeHandler);
                m_typeChangeHandler = null;
            }
            catch (Exception e) {
                throw new ConfigServiceException ("cs-unregister-escl-failed", e);
            }
        }

        if (m_configChangeDispatcher != null && m_ds instanceof IDirectoryFileSystemNotifications)
        {
            try {
                m_ds.unregisterFSElementChangeHandler(m_configChangeDispatcher);
                m_ds.unregisterNameChangeHandler (m_configChangeDispatcher);
                m_configChangeDispatcher = null;
            }
            catch (Exception e) {
                throw new ConfigServiceException ("cs-unregister-escl-failed", e);
            }
        }
    }

    /* Type change handler to intercept config bean type changes and update the initial values
    of cached config types.
    */
    class ConfigTypeChangeHandler implements IElementChangeHandler
    {
        /**
         * The server whose type cache is updated and whose lock serializes this handler with the
         * server's synchronized methods.
         */
        private ConfigServer m_cs;

        public ConfigTypeChangeHandler(ConfigServer cs)
        {
            m_cs = cs;
        }

        /**
         * Runs on directory notification under the server's lock. It ignores paths not under
         * "/mx", change types other than 1, and deltas that do not touch initialValues. For a path
         * ending in ".../v/T" it derives type T and version v, and updates only a type already
         * cached here or in a parent. Any failure is swallowed.
         */
        public void handleElementChange(IElementChange ec)
        {
            synchronized (m_cs)
            {
                IBasicElement element = ec.getElement();
                String physicalPath = element.getIdentity().getName();

                if (!physicalPath.startsWith("/mx"))
                {   // if not a type return immediatly
                    return;
                }

                switch (ec.getChangeType())
                {
                // update is the only change type handled
                case 1 :
                    // if initial value is there then set it or remove it from the config type
                    if (!hasInitialValue(element))
                    {   // return if this is not a change to initial value
                        return;
                    }
                    // does the type exits in the cache?
                    try {
                        getInitialValue(element);
                        // The last path segment is the type and the segment before it is the
                        // version; for "/mx/a/v/T", tmp is "/mx/a/v", the type is "T" and the
                        // version is "v".
                        int     index         = physicalPath.lastIndexOf('/');
                        String  type          = physicalPath.substring(index + 1);
                        String  tmp           = physicalPath.substring(0, index);
                        String  version       = tmp.substring(tmp.lastIndexOf('/') + 1);
                        IConfigType configType = m_cs.loadConfigTypeFromLocal(type, version);

                        if (configType != null)
                        {
                            ((ConfigTypeImpl)configType).setInitialValues(getInitialValue(element), false);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    break;
                default:
                    break;
                }
            }
        }


        /**
         * Only deltas can qualify; a full element notification always returns false. A delta
         * qualifies when initialValues appears among its deleted, modified or new attribute names.
         */
        private boolean hasInitialValue(IBasicElement element)
        {
            if (element instanceof IDeltaElement)
            {
                Object      obj = ((IDeltaElement)element).getDeltaAttributes();

                if (obj instanceof IDeltaAttributeSet)
                {
                    IDeltaAttributeSet set = (IDeltaAttributeSet)obj;

                    if  (inArray(set.getDeletedAttributesNames(), "initialValues")    ||
                         inArray(set.getModifiedAttributesNames(), "initialValues")   ||
                         inArray(set.getNewAttributesNames(), "initialValues" ))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /*
         * Does an array of strings contain a string?
         */
        private boolean inArray(String[] items, String item)
        {
            // Linear scan with equals. The array and its items must be non-null, or a
            // NullPointerException results.
            for (int i = 0; i < items.length; i++)
            {
                if (items[i].equals(item))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null for non-delta elements and when initialValues was deleted. Otherwise it
         * returns the string form of the new value, and falls back to null if the attribute
         * reports as not modified.
         */
        private String getInitialValue(IBasicElement element)
        {

            String res = null;
            if (element instanceof IDeltaElement)
            {
                Object      obj = ((IDeltaElement)element).getDeltaAttributes();
                if (obj instanceof IDeltaAttributeSet)
                {
                    IDeltaAttributeSet set = (IDeltaAttributeSet)obj;

                    if  (!inArray(set.getDeletedAttributesNames(), "initialValues"))
                    {   // if not delete then must be modify or new value as this method is called only if has changed
                        try {
                            res = set.getNewValue("initialValues").toString();
                        }
                        catch (NotModifiedAttException e)
                        {   // this should never happen as we check to see if it is modified just before we call this
                        }
                    }
                }
            }
            return res;
        }
    }

    public IConfigElement createConfigElement(String name)
      throws ConfigServiceException
    {
       try
       {
          // The new element is bound to this server, which _storeConfigElements checks before
          // writing it.
          return new ConfigElementImpl(name, this);
       }
       catch (ConfigServiceException e) {
           throw e;
       }
       catch (Exception e) {
           throw new ConfigServiceException ("cs-create-ce-failed", new Object[] {name}, e);
       }
    }

    public IConfigBean createConfigBean(String name, String type, String version)
        throws ConfigServiceException
    {
        return createConfigBean(name, type, version, false);

    }

   /**
     * Create a config bean with a particular type, version
     * @param name - The full name of the bean to be created
     * @param type - The type of the bean, it should match the version
     * @param version - The version of the bean, it should match the type
     * @param isTemplate - if true, a template (prototype) bean is created
     * @throws ConfigServiceException - Throws whenever the bean can't be created
     */
    public IConfigBean createConfigBean(String name, String type, String version, boolean isTemplate)
        throws ConfigServiceException // client interface
    {
       try
       {
          // Template beans become prototypes; other beans are plain instances of the named type
          // and version. Both are bound to this server.
          if (isTemplate)
          {
              return new ConfigBeanPrototype(name, type, version, this);
          }
          return new ConfigBeanImpl(name, type, version, this);
       }
       catch (ConfigServiceException e) {
           throw e;
       }
       catch (Exception e) {
           throw new ConfigServiceException ("cs-create-cb-failed", new Object[] {name}, e);
       }
    }

    public IConfigBeanFile createConfigBeanFile(String name, String user)
      throws ConfigServiceException
    {
       try
       {
          // Wraps construction so that non-service failures surface as cs-create-cbf-failed
          // carrying the file name.
          return new ConfigBeanFile(name, user, this);
       }
       catch (ConfigServiceException e) {
           throw e;
       }
       catch (Exception e) {
           throw new ConfigServiceException ("cs-create-cbf-failed", new Object[] {name}, e);
       }
    }

    public IConfigType createConfigType(String name, String version)
      throws ConfigServiceException
    {
       try
       {
          // The new type is bound to this server and is written only through storeConfigType or
          // storeConfigTypes.
          return new ConfigTypeImpl(name, version, this);
       }
       catch (ConfigServiceException e) {
           throw e;
       }
       catch (Exception e) {
           throw new ConfigServiceException ("cs-create-ct-failed", new Object[] {name, version}, e);
       }
    }

    public Collection parseConfigTypes(String namespaceURI, String schemaDocURL)
      throws ConfigServiceException // client interface
    {
        try {
            // This server is handed to the parser, so the parsed types are bound to it; the last
            // argument is null.
            return ConfigTypeDocument.parse (namespaceURI, schemaDocURL, this, null);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-parse-ct-failed", new Object[] {schemaDocURL}, e);
        }
    }

    public IConfigBean parseConfigBean(String beanDocumentURL)
      throws ConfigServiceException // client interface
    {
        try {
            return ConfigBeanDocument.parse (beanDocumentURL, this);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-parse-cb-failed", new Object[] {beanDocumentURL}, e);
        }
    }
 /**
   * Converts an configuration bean to a string using XML format.
   * @param name  name of configuration bean
   * @return An XML representation of the configuration bean
   * @throws ConfigServiceException - Throws whenever the bean can't be loaded
   */
    public String exportConfigBean(String name)
      throws ConfigServiceException // client interface
    {
        // A missing bean and unexpected failures are both reported as cs-export-cb-does-not-exist;
        // the latter drop the original exception. A non-bean element keeps the cs-load-cb-not-cb
        // error from loadConfigBean.
        IConfigBean bean = null;

        try {
            bean = loadConfigBean(name, false);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-export-cb-does-not-exist", new Object[] {name});
        }

        if (bean == null)
        {
            throw new ConfigServiceException ("cs-export-cb-does-not-exist", new Object[] {name});
        }

        return exportConfigBean(bean);
    }

    public String exportConfigBean(IConfigBean bean)
    {
        // Serialization is entirely the bean's own toXML.
        return bean.toXML();
    }

   /**
     * Converts an configuration element to a string using the boot file format that
     * the DS uses.
     * @param configElement configuration element
     * @return An XML representation of the configuration element that is suitable
     * for a DS boot file, or null if it can't be exported
     */
    public String exportDSBootConfiguration(IConfigElement configElement)
    {
        // Resolves the storage name and asks the admin service for the boot file text. Either
        // failure type yields null instead of an exception.
        try {
            String storageName = logicalToStorage (configElement.getName());
            return ((IDirectoryAdminService)m_ds).exportDSBootFileString(storageName);
        }
        catch (DirectoryServiceException e) {
            return null;
        }
        catch (ConfigServiceException e1) {
            return null;
        }
    }

   /**
     * Converts an configuration element to a string using the boot file format that
     * Containers use.
     * @param containerConfigElement container configuration element
     * @param domainName Name of the container's configuration domain. This can be the
     * empty string: ""
     * @return An XML representation of the configuration element that is suitable
     * for a container boot file
     * @throws ConfigServiceException - Throws whenever the storage name can't be resolved
     */
    public String exportContainerBootConfiguration(IConfigElement containerConfigElement, String domainName)
      throws ConfigServiceException // client interface
    {
        // Builds a fresh element under the storage name with the container's type and version,
        // without reading it from the directory.
        String storageName = logicalToStorage (containerConfigElement.getName());
        IElement containerDirElement = ElementFactory.createElement (storageName,
                                                                 ((ConfigElementImpl)containerConfigElement).m_type,
                                                                 ((ConfigElementImpl)containerConfigElement).m_version);

        // Prototype attributes are written into the attribute set first, then the element's own
        // attributes, with the prototype-instance flag passed along, before the container boot
        // text is produced.
        if (containerConfigElement.isPrototypeInstance())
        {
            ((ConfigElementImpl)containerConfigElement.getPrototype()).toAttributeSet(
                                containerDirElement.getAttributes());
        }
        ((ConfigElementImpl)containerConfigElement).toAttributeSet(
                                                    containerDirElement.getAttributes(),
                                                    containerConfigElement.isPrototypeInstance());

        return Container.exportContainerBootConfiguration(containerDirElement, domainName);
    }

   /*
    * Obtains the type cache.
    *
    * @return - the Cache instance of the type cache
    */
    protected Cache getTypeCache()
    {
        return m_typeCache;
    }

   /*
    * Obtains the element cache.
    *
    * @return - the Cache elements of the element cache
    */
    protected Cache getElementCache()
    {
        return m_elementCache;
    }

    /*
    * Create a config bean from a prototype. An instance is created with the name that
    * is passed in, rather than just the prototype's name, and linked to the prototype.
    *
    * @param prototype - the prototype of the associated element - never null
    * @param the name to give the config bean
    * @return - the ConfigBeanImpl instance of the new instance
    */
    protected synchronized ConfigBeanImpl createBeanFromPrototype(ConfigBeanPrototype prototype, String name)
      throws ConfigServiceException // intended for use by ConfigBeanPrototype
    {
       try
       {
            // The instance takes its type name and version from the prototype's config type and
            // passes true as the fifth argument. It is then linked to the prototype through
            // m_configPrototype.
            ConfigBeanImpl res = new ConfigBeanImpl(name,
                                                    prototype.getConfigType().getName(),
                                                    prototype.getConfigType().getVersion(),
                                                    this,
                                                    true);
            res.m_configPrototype = prototype;

            return res;
       }
       catch (ConfigServiceException e) {
           throw e;
       }
       catch (Exception e) {
           throw new ConfigServiceException ("cs-create-bfp-failed", new Object[] {name, prototype.getName()}, e);
       }
    }

   /*
    * Create a config element from a prototype. An instance is created with the name that
    * is passed in, rather than just the prototype's name, and linked to the prototype.
    *
    * @param prototype - the prototype of the associated element - never null
    * @param the name to give the config element
    * @return - the ConfigElementImpl instance of the new instance
    */
    protected synchronized ConfigElementImpl createElementFromPrototype(ConfigElementPrototype prototype, String name)
      throws ConfigServiceException // intended for use by ConfigElementPrototype
    {
       try
       {
            // The new element is linked to its prototype directly, with no type or version
            // involved.
            ConfigElementImpl res = new ConfigElementImpl(name, this);
            res.m_configPrototype = prototype;

            return res;
       }
       catch (ConfigServiceException e) {
           throw e;
       }
       catch (Exception e) {
           throw new ConfigServiceException ("cs-create-efp-failed", new Object[] {name, prototype.getName()}, e);
       }
    }

    /**
     * Detaches an instance from its prototype. The element is stored first, then unsubclassed in
     * the directory, then dropped from the prototype's instance list according to the prototype's
     * class. The link is cleared and the element is re-read.
     */
    protected void unshareConfigElement(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use by ConfigElementImpl
    {
        try
        {
            storeConfigElement(configElement);
            m_ds.unSubclassFSElement(configElement.getName());
            if (configElement.m_configPrototype instanceof ConfigElementPrototype)
            {
                ((ConfigElementPrototype)configElement.m_configPrototype).removeInstance(configElement);
            }
            else
            {
                ((ConfigBeanPrototype)configElement.m_configPrototype).removeInstance(configElement);
            }
            configElement.m_configPrototype = null;
            configElement.refresh();        // so that inherited changes are reflected in attributes
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-unshare-ce-failed", new Object[] {configElement.getName()}, e);
        }
    }

    protected IConfigType dirElement2ConfigType(IDirElement dirElement)
      throws ConfigServiceException
    {
        try {
            // Only elements whose identity type is MAConfigBeanTypeType become config types. Null,
            // untyped and other elements yield null, which loadConfigTypes skips.
            if ((dirElement == null) || // null -> new type (return null)
                (dirElement.getIdentity().getType() == null) || // from folders ...
                (!dirElement.getIdentity().getType().equals("MAConfigBeanTypeType")))
            {
                return null;
            }

            return new ConfigTypeImpl(dirElement, this);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-de-2-ct-failed", e);
        }
    }

    /**
     * Picks the wrapper class from the identity type: null, empty or ConfigElement gives a plain
     * element (or its prototype when it is a template). MF_FILE gives a bean file, and a type
     * element yields null. Any other type gives a bean, or a bean prototype when it is a template.
     */
    protected IConfigElement dirElement2ConfigElement(IDirElement dirElement)
      throws ConfigServiceException
    {
        try {
            if (dirElement == null)
            {
                return null;
            }

            if (dirElement.getIdentity().getType() == null ||
                dirElement.getIdentity().getType().equals("") ||
                dirElement.getIdentity().getType().equals("ConfigElement"))
            {
                if (dirElement.isTemplate())
                {
                    return new ConfigElementPrototype(dirElement, this);
                }
                return new ConfigElementImpl(dirElement, this);
            }
            else if (dirElement.getIdentity().getType().equals("MF_FILE"))
            {
                return new ConfigBeanFile(dirElement, this);
            }
            else if (dirElement.getIdentity().getType().equals("MAConfigBeanTypeType"))
            {
                return null;
            }
            else if (dirElement.isTemplate())
            {
                return new ConfigBeanPrototype(dirElement, this);
            }
            else
            {
                return new ConfigBeanImpl(dirElement, this);
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-de-2-ce-failed", e);
        }
    }

    /**
     * Maps an element name, or null for every element, to a map from listener to its set of
     * registrations. All access is synchronized on this map.
     */
    protected Map m_listeners = new HashMap();

    /**
     * One listener, filter and handback triple. Equality covers all three, so registering the same
     * triple again has no effect, while different filters or handbacks for one listener each get
     * their own callbacks.
     */
    class ListenerRegistration
    {
        IConfigChangeListener m_listener = null;
        IConfigChangeFilter m_filter = null;
        Object m_handback = null;

        public ListenerRegistration(IConfigChangeListener listener, IConfigChangeFilter filter, Object handback)
        {
            m_listener  = listener;
            m_filter    = filter;
            m_handback  = handback;
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof ListenerRegistration)
            {
                ListenerRegistration reg = (ListenerRegistration)obj;

                // m_listener is never null, because addConfigChangeListener rejects a null
                // listener. A null filter or handback equals only another null.
                if (m_listener.equals(reg.m_listener) &&
                    (m_filter == null ? reg.m_filter == null : m_filter.equals(reg.m_filter)) &&
                    (m_handback == null ? reg.m_handback == null : m_handback.equals(reg.m_handback)))
                {
                    return true;
                }
            }

            return false;
        }

        public int hashCode()
        {
            // Sums the three hash codes, counting a null as 0, so registrations that are equal
            // also hash equally.
            return m_listener.hashCode() + (m_filter == null ? 0 : m_filter.hashCode()) + (m_handback == null ? 0 : m_handback.hashCode());
        }
    }

    /*
     * Add a config change listener for the given element name (null registers for all elements).
     *
     * @param listener - The listener
     * @param filter - The filter to apply on the listener
     * @param handback - A handback object to return with notification
     *
     * @see #removeConfigChangeListener
    */

    public void addConfigChangeListener(String configElementName, IConfigChangeListener listener, IConfigChangeFilter filter, Object handback)
    {
        // A null listener is rejected; a null name registers for every element.
        if (listener == null) {
            throw new IllegalArgumentException();
        }

        synchronized (m_listeners)
        {
            // The per-name map and the per-listener set are created on first use.
            Map elementListeners = (Map)m_listeners.get(configElementName);
            if (elementListeners == null)
            {
                elementListeners = new HashMap();
                m_listeners.put(configElementName, elementListeners);
            }

            Set listenerReg = (Set)elementListeners.get(listener);
            if (listenerReg == null)
            {
                listenerReg = new HashSet();
                elementListeners.put(listener, listenerReg);
            }

            listenerReg.add(new ListenerRegistration(listener, filter, handback));
        }
    }

    /*
     * Remove a config change listener registered for the given element name.
     *
     * @param listener - the previously registered listener
     * @param filter - the previously registered filter
     * @param handback - the previously registered handback object
     *
     * @see #addConfigChangeListener
    */

    public void removeConfigChangeListener(String configElementName, IConfigChangeListener listener, IConfigChangeFilter filter, Object handback)
        throws ConfigServiceException
    {
        // Throws when the name or the listener was never registered. Removing an unknown triple
        // for a known listener is silent. Levels that become empty are pruned, so m_listeners
        // holds no empty entries after this form.
        synchronized (m_listeners)
        {
            Map elementListeners = (Map)m_listeners.get(configElementName);
            if (elementListeners == null)
            {
                throw new ConfigServiceException ("listener not registered");
            }

            Set listenerReg = (Set)elementListeners.get(listener);
            if (listenerReg == null)
            {
                throw new ConfigServiceException ("listener not registered");
            }
            listenerReg.remove(new ListenerRegistration(listener, filter, handback));

            if (listenerReg.isEmpty())
            {
                elementListeners.remove(listener);
                if (elementListeners.isEmpty())
                {
                    m_listeners.remove(configElementName);
                }
            }
        }
    }


    public void removeConfigChangeListener(String configElementName, IConfigChangeListener listener)
        throws ConfigServiceException
    {
        synchronized (m_listeners)
        {
            Map elementListeners = (Map)m_listeners.get(configElementName);
            if (elementListeners == null)
            {
                throw new ConfigServiceException ("listener not registered");
            }

            // Drops every registration of the listener for that name at once, whatever their
            // filters and handbacks.
            Set listenerReg = (Set)elementListeners.remove(listener);
            if (listenerReg == null)
            {
                throw new ConfigServiceException ("listener not registered");
            }
        }
    }


    /*
     * Dispatches a config change to registered listeners.
     *
     * @param configChange the config change to judge and then dispatch
    */
    protected synchronized void sendConfigChange(ConfigChange configChange)
    {
        // Listeners for the change's element name are called first, then the general listeners
        // under the null key. A listener registered both ways is called twice. Both the server
        // lock and the listener-map lock are held while listeners run.
        synchronized (m_listeners)
        {
            Map elementListeners = (Map)m_listeners.get(configChange.getName());
            if (elementListeners != null)
            {   // dispatch specific listeners
                dispatchConfigChange(elementListeners, configChange);
            }
            elementListeners = (Map)m_listeners.get(null);
            if (elementListeners != null)
            {   // dispatch general listeners
                dispatchConfigChange(elementListeners, configChange);
            }
        }
    }

    /**
     * Each accepted registration receives its own ConfigChange copy carrying its handback. A null
     * filter accepts every change. Change types outside 0 to 7 are ignored.
     */
    protected void dispatchConfigChange(Map elementListeners, ConfigChange configChange)
    {
        Iterator listenerRegs = elementListeners.values().iterator();
        while (listenerRegs.hasNext())
        {
            Set listenerReg = (Set)listenerRegs.next();
            Iterator registrations = listenerReg.iterator();
            while (registrations.hasNext())
            {
                ListenerRegistration registration = (ListenerRegistration)registrations.next();

                if ((registration.m_filter == null) || (registration.m_filter.isConfigChangeEnabled(configChange)))
                {
                    switch (configChange.getChangeType())
                    {
                    case 0: // element added
                        registration.m_listener.elementAdded(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 1: // element updated
                        registration.m_listener.elementUpdated(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 2: // element deleted
                        registration.m_listener.elementDeleted(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 3: // element replaced
                        registration.m_listener.elementReplaced(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 4: // folder added
                        registration.m_listener.folderAdded(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 5: // folder deleted
                        registration.m_listener.folderDeleted(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 6: // rename
                        registration.m_listener.rename(new ConfigChange(configChange, registration.m_handback));
                        break;

                    case 7: // meta attributes changed
                        registration.m_listener.metaAttributesChanged(new ConfigChange(configChange, registration.m_handback));
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public synchronized void commit()
      throws ConfigServiceException // intended for use only by ConfigServerFactory
    {
        // The base server cannot commit; only a transacted server, obtained through
        // connectTransacted, supports it.
        throw new ConfigServiceException ("cs-commit-not-transacted");
    }

    public synchronized void rollback()
      throws ConfigServiceException // intended for use only by ConfigServerFactory
    {
        throw new ConfigServiceException ("cs-rollback-not-transacted");
    }

    public synchronized void flush()
      throws ConfigServiceException // intended for use only by ConfigServerFactory
    {
        throw new ConfigServiceException ("cs-flush-not-transacted");
    }

    public synchronized IConfigServer subtransaction()
      throws ConfigServiceException
    {
        throw new ConfigServiceException ("cs-subtransaction-not-transacted");
    }

    /**
     * New elements are cached at creation, so later loads by name return the same unsaved
     * instance.
     */
    protected void elementCreated(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        getElementCache().add(configElement.getName(), "", configElement);
        configElement.setDirectoryElementName(configElement.getName());
        configElement.setState((short) 1); // created
    }

    /**
     * Caches the element and syncs its directory name to its current name, the same as for a
     * created element.
     */
    protected void elementLoaded(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        getElementCache().add(configElement.getName(), "", configElement);
        configElement.setDirectoryElementName(configElement.getName());
        configElement.setState((short) 2); // loaded
    }

    /**
     * Only the directory name and state change; the cache entry is left as it is.
     */
    protected void elementStored(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        // elements are already in cache from createConfigElement or loadConfigElements
        configElement.setDirectoryElementName(configElement.getName());
        configElement.setState((short) 2); // loaded
    }

    protected void elementRefreshed(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        // elements are already in cache from createConfigElement or loadConfigElements
        configElement.setState((short) 2); // loaded
    }

    /**
     * Elements for which isNew is true keep their current state when modified.
     */
    protected void elementModified(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        if (!configElement.isNew())
        {
            configElement.setState((short) 3); // modified
        }
        // elements are already in cache from createConfigElement or loadConfigElements
    }

    /**
     * An element that already exists in the directory is renamed there immediately; a new one only
     * has its future directory name updated. The cache entry is then added under the new name
     * before the old one is removed.
     */
    protected void elementRenamed(String oldName, String newName, ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElementImpl
    {
        try {
            if (!configElement.isNew())
            {
                m_ds.rename(oldName, newName);
            }
            else
            {
                configElement.setDirectoryElementName(newName);
            }
            getElementCache().add(newName, "", configElement);
            getElementCache().remove(oldName, "");
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException ("cs-element-rename-failed", new Object[] {oldName, newName}, e);
        }
    }

    /**
     * Evicts the element by its current name and marks it removed.
     */
    protected void elementRemoved(ConfigElementImpl configElement)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        getElementCache().remove(configElement.getName(), "");
        configElement.setState((short) 4); // removed
    }

    /**
     * Name-based form used after deletions; names that are not cached are ignored.
     */
    protected void elementRemoved(String configElementName)
      throws ConfigServiceException // intended for use only by ConfigElement*
    {
        ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");

        if (configElement != null)
        {
            getElementCache().remove(configElementName, "");
            configElement.setState((short) 4); // removed
        }
    }

    protected void debugPrintln (String message)
    {
        debugPrintln (message, null);
    }

    /**
     * No-op unless DEBUG. The line is prefixed with "txn" for transacted servers and with the hash
     * code to tell server instances apart. When a transaction is given, its contents and the
     * element cache are printed too.
     */
    protected void debugPrintln (String message, com.bradetec.mf.common.IDSTransaction txn)
    {
        if (!DEBUG)
        {
            return;
        }

        StringBuffer sb = new StringBuffer();

        if (isTransacted())
        {
            sb.append("txn");
        }
        sb.append("CL(").append(hashCode()).append("): ");
        sb.append(message);
        System.err.println(sb.toString());
        if (txn != null)
        {
            System.err.print(Util.txnToString(txn));
            dumpCache();
        }
    }

    /**
     * Lists each cached element with its state name, taken by indexing STATES_DEBUG with the
     * element's state value.
     */
    protected void dumpCache()
    {
        if (!DEBUG)
        {
            return;
        }

        System.err.println("CL(" + hashCode() + "): Cache");

        for (Iterator it = m_elementCache.getObjects().iterator(); it.hasNext();)
        {
            ConfigElementImpl element = (ConfigElementImpl)it.next();
            System.err.println("    " + element.getName() + " State=" +
                                ConfigElementImpl.STATES_DEBUG[element.getState()]);
        }
    }
}
