package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.IDSImport;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.config.query.impl.ElementEvaluation;
import com.bradetec.mf.common.config.query.impl.ElementSelection;
import com.bradetec.mf.common.dirconfig.BackupAlreadyInProgress;
import com.bradetec.mf.common.dirconfig.BackupPathExists;
import com.bradetec.mf.common.dirconfig.BackupStatus;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceClosedException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InvalidBackupPath;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.dirconfig.UpdateDisallowedOnFailoverException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.common.view.impl.View;
import com.bradetec.mf.common.xml.DirectoryBuilder;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.common.xml.Validator;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.framework.directory.IClassLoaderUtility;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;
import com.bradetec.mf.framework.directory.storage.pse.PSEStorage;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The directory service engine: the configuration store of one domain on an IStorage (file
 * system or object store storage).
 * <p>
 * Elements are kept under their storage names (the admin interface); the file system interface
 * names them by logical path, the names of the logical name space (the view element
 * /_MFSchema/view) mapped to storage names by the storage hints.
 * <p>
 * Each change runs as one storage transaction: the change is written, validated and passed to
 * the "on" triggers, the back references are updated, the storage transaction commits, then the
 * "after" triggers run and the listeners are told.
 */
public final class DirectoryService
    implements IDirectoryService, IPersistSubscribers, IDSImport, IChunkedBlobStreamer, ILogger, IDebuggingMasks
{
    // environment keys
    private static final String STORAGE_TYPE_ATTRIBUTE = "STORAGE_TYPE_ATTRIBUTE";
    private static final String FS_STORAGE = "FS_STORAGE";
    private static final String HOST_DIRECTORY_ATTRIBUTE = "HOST_DIRECTORY_ATTRIBUTE";
    private static final String FS_HOST_DIRECTORY_ATTRIBUTE = "FS_HOST_DIRECTORY_ATTRIBUTE";
    private static final String PASSWORD_ATTRIBUTE = "PASSWORD";
    private static final String IS_RESTRICTED_BACKUP_ATTRIBUTE = "IS_RESTRICTED_BACKUP";
    private static final String TRACE_MASK_ATTRIBUTE = "_TRACE_MASK";

    private static final String DATA_DIR_NAME = "data";
    private static final String BLOB_COPIES_DIR_NAME = "blobCopies";

    /** the version of the directory service interfaces */
    private static final int DS_VERSION = 3;

    private static final String RELEASE_VERSION = "100";

    // system elements and folders
    static final String SYSTEM_DIR = "/_MFSystem";
    static final String SCHEMA_DIR = "/_MFSchema";
    private static final String VIEW_ELEMENT = "/_MFSchema/view";
    private static final String VIEW_TYPE = "_MFview";
    private static final String FOLDER_ATTRIBUTES_LIST = "_MFFolderAttributes";
    private static final String LINK_ATTRIBUTES_LIST = "_MFLinkAttributes";
    /** the meta attribute the configuration tools keep their attributes in */
    private static final String TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";
    private static final String HINTS_ELEMENT = "/_MFSchema/storage_hints";
    private static final String HINTS_TYPE = "MF_STORAGE_HINTS";
    private static final String HINTS_ATTRIBUTE = "HINTS";
    private static final String DS_INFO_ELEMENT = "/_MFSystem/ds_info";
    private static final String BACKUP_VERSION_ATTRIBUTE = "BACKUP_VERSION";
    private static final String VERSION_INFO_ELEMENT = "/_MFVirtual/ds_version_info";
    private static final String DOMAIN_ELEMENT = "/domain/domain";
    private static final String PERMISSIONS_DIR = "/permissions";
    private static final String SUBSCRIBERS_COLLECTION = "DS_SUBSCRIBERS";

    /** blobs are kept apart from the elements, under this storage folder */
    private static final String BLOBS_DIR = "/_MFBlobs";

    /** the size of the blob pieces handed out at a time */
    private static final int BLOB_CHUNK_SIZE = 1000000;

    private static final String LARGE_FILE_STATE = "LARGE_FILE_STATE";

    // meta attributes of the file system listings
    private static final String FOLDER_NAME_ATT = "_FOLDER_NAME";
    private static final String ELEMENT_IDENTITY_ATT = "_ELEMENT_IDENTITY";
    private static final String IS_COMPLEX_ATT = "_IS_COMPLEX";

    // change types
    static final short CREATE = 0;
    static final short UPDATE = 1;
    static final short DELETE = 2;

    // the place of the domain
    private String m_domain;
    private IStorage m_storage;
    private boolean m_isPSE;
    private File m_domainDir;
    private boolean m_isRestrictedBackupDS;

    // the container (null outside a container)
    private IComponentContext m_context;
    private IClassLoaderUtility m_classLoader;
    private com.bradetec.mf.common.ILogger m_logger;
    private int m_traceMask;

    // parts
    private LogicalNameSpace m_nameSpace;
    private BackReferenceMgr m_backRefMgr;
    private TriggerValidator m_triggerValidator;
    private DSHandlers m_handlers;
    private AuthenticationConfigManager m_authManager;

    // listeners
    private ArrayList m_listeners = new ArrayList();
    private ArrayList m_elementChangeHandlers = new ArrayList();
    private ArrayList m_fsElementChangeHandlers = new ArrayList();
    private ArrayList m_nameChangeHandlers = new ArrayList();
    private INamingListener m_namingListener;
    private boolean m_fsInterfaceInUse;

    // path -> String[] of suspended notification types
    private HashMap m_suspendedNotifications = new HashMap();
    private HashMap m_hierarchicalTypes = new HashMap();

    // the changes of the running write (one at a time, nested calls join it)
    private WriteSet m_writeSet;
    private Thread m_writeThread;

    private long m_lastTimestamp;
    private long m_backupTimestamp;
    private BackupStatus m_backupStatus = new BackupStatus();
    private boolean m_closed;

    //--------------------------------------------------------------------------------------------
    // opening and closing
    //--------------------------------------------------------------------------------------------

    /**
     * Opens the directory service of the domain on the storage the environment names (see
     * DirectoryServiceFactory).
     */
    public DirectoryService(Hashtable environment, String domainName, com.bradetec.mf.common.ILogger logger,
                            IClassLoaderUtility classLoader, IComponentContext context)
        throws DirectoryServiceException
    {
        if (domainName == null || domainName.length() == 0)
        {
            throw new DirectoryServiceException("The domain name is missing.");
        }
        m_domain = domainName;
        m_logger = logger;
        m_classLoader = classLoader;
        m_context = context;
        Integer traceMask = (Integer)environment.get(TRACE_MASK_ATTRIBUTE);
        m_traceMask = traceMask == null ? 0 : traceMask.intValue();
        m_isRestrictedBackupDS = Boolean.TRUE.equals(environment.get(IS_RESTRICTED_BACKUP_ATTRIBUTE));

        String hostDir = (String)environment.get(HOST_DIRECTORY_ATTRIBUTE);
        if (hostDir == null)
        {
            hostDir = (String)environment.get(FS_HOST_DIRECTORY_ATTRIBUTE);
        }
        if (hostDir == null)
        {
            hostDir = ".";
        }
        String password = (String)environment.get(PASSWORD_ATTRIBUTE);
        m_isPSE = !FS_STORAGE.equals(environment.get(STORAGE_TYPE_ATTRIBUTE));
        m_domainDir = new File(hostDir, domainName);

        trace(TRACE_STARTUP, "Opening the " + (m_isPSE ? "PSE" : "FS") + " storage of domain " + domainName + " in " + hostDir);
        try
        {
            if (m_isPSE)
            {
                File host = new File(hostDir);
                if (!host.exists() && !host.mkdirs())
                {
                    throw new DirectoryServiceException("Could not create the host directory " + host.getPath());
                }
                if (!m_domainDir.exists() && !m_domainDir.mkdirs())
                {
                    throw new DirectoryServiceException("Could not create the domain directory " + m_domainDir.getPath());
                }
                m_storage = new PSEStorage(hostDir, domainName, DATA_DIR_NAME, password, null);
            }
            else
            {
                m_storage = new FSStorage(hostDir, domainName, DATA_DIR_NAME, password, true);
            }
            m_storage.setLogger(this);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not open the storage of domain " + domainName + ": " + e.getMessage(), e);
        }

        try
        {
            initSystemElements();
            m_nameSpace = new LogicalNameSpace();
            m_nameSpace.init(this, HINTS_ELEMENT, HINTS_ATTRIBUTE);
            m_backRefMgr = new BackReferenceMgr(this, m_isRestrictedBackupDS);
            m_triggerValidator = new TriggerValidator(this);
            m_handlers = new DSHandlers(this);
            m_authManager = new AuthenticationConfigManager(this, this, m_isRestrictedBackupDS);
        }
        catch (DirectoryServiceException e)
        {
            closeStorage();
            throw e;
        }
        catch (RuntimeException e)
        {
            closeStorage();
            throw new DirectoryServiceException("Could not open the directory service of domain " + domainName + ": " + e.toString(), e);
        }
        trace(TRACE_STARTUP, "Directory service of domain " + domainName + " is open");
    }

    /**
     * Creates the system folders and elements a new storage lacks: the view, the storage hints
     * and the backup version.
     */
    private void initSystemElements() throws DirectoryServiceException
    {
        if (m_isRestrictedBackupDS)
        {
            IDirElement info = getElementAsIs(DS_INFO_ELEMENT, false);
            m_backupTimestamp = info == null ? 0 : ((Long)info.getAttributes().getAttribute(BACKUP_VERSION_ATTRIBUTE)).longValue();
            return;
        }
        try
        {
            m_storage.startTransaction();
            // the root of the JNDI contexts (jndi.mfcontext) bound in the domain
            String[] dirs = { SYSTEM_DIR, SCHEMA_DIR, DSComponent.MFCONTEXT_ROOT_DIR };
            for (int i = 0; i < dirs.length; i++)
            {
                if (!m_storage.directoryExists(new EntityName(dirs[i])))
                {
                    m_storage.createDirectory(new EntityName(dirs[i]));
                }
            }
            if (getElementAsIs(VIEW_ELEMENT, false) == null)
            {
                storeSystemElement(newViewElement());
            }
            if (getElementAsIs(HINTS_ELEMENT, false) == null)
            {
                Element hints = new Element(HINTS_ELEMENT, HINTS_TYPE, RELEASE_VERSION);
                hints.getAttributes().createAttributeSet(HINTS_ATTRIBUTE);
                storeSystemElement(hints);
            }
            IDirElement info = getElementAsIs(DS_INFO_ELEMENT, false);
            if (info == null)
            {
                m_backupTimestamp = System.currentTimeMillis();
                Element newInfo = new Element(DS_INFO_ELEMENT, "MF_DS_INFO", RELEASE_VERSION);
                newInfo.getAttributes().setLongAttribute(BACKUP_VERSION_ATTRIBUTE, new Long(m_backupTimestamp));
                storeSystemElement(newInfo);
            }
            else
            {
                m_backupTimestamp = ((Long)info.getAttributes().getAttribute(BACKUP_VERSION_ATTRIBUTE)).longValue();
            }
            if (m_isPSE)
            {
                m_storage.createCollectionIfNotCreated(SUBSCRIBERS_COLLECTION);
            }
            m_storage.commitTransaction();
        }
        catch (Exception e)
        {
            rollbackQuietly();
            if (e instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)e;
            }
            throw new DirectoryServiceException("Could not create the system elements: " + e.toString(), e);
        }
    }

    /**
     * An empty view: the meta attributes of the folders and links are defined before the root
     * folder is made, from then on the view takes no new definitions.
     */
    private static Element newViewElement() throws ConfigException
    {
        Element view = new Element(VIEW_ELEMENT, VIEW_TYPE, RELEASE_VERSION);
        view.getAttributes().createAttributeList(FOLDER_ATTRIBUTES_LIST).addStringItem(TOOL_ATTRIBUTES);
        view.getAttributes().createAttributeList(LINK_ATTRIBUTES_LIST).addStringItem(TOOL_ATTRIBUTES);
        new View(view).getRootFolder();
        return view;
    }

    /**
     * Stores a new element directly, outside the change machinery (in the running storage
     * transaction).
     */
    private void storeSystemElement(Element element) throws Exception
    {
        ElementIdentity id = (ElementIdentity)element.getIdentity();
        id.setVersion(1);
        id.setCreationTimestamp(nextTimestamp());
        element.setReadOnly(true);
        m_storage.setElement(new EntityName(id.getName()), element, true);
    }

    public void close() throws DirectoryServiceException
    {
        close(true);
    }

    public synchronized void close(boolean flush) throws DirectoryServiceException
    {
        if (m_closed)
        {
            return;
        }
        m_closed = true;
        if (m_authManager != null)
        {
            m_authManager.close();
        }
        synchronized (m_listeners)
        {
            m_listeners.clear();
        }
        closeStorage();
        trace(TRACE_STARTUP, "Directory service of domain " + m_domain + " is closed");
    }

    private void closeStorage()
    {
        try
        {
            m_storage.close();
        }
        catch (StorageException e)
        {
            logMessage("Failed to close the storage, trace follows...", e, 2);
        }
    }

    private void checkOpen() throws DirectoryServiceException
    {
        if (m_closed)
        {
            throw new DirectoryServiceClosedException("The directory service of domain " + m_domain + " is closed.");
        }
    }

    //--------------------------------------------------------------------------------------------
    // logging, tracing and class loading
    //--------------------------------------------------------------------------------------------

    public void logMessage(String message, int severityLevel)
    {
        if (m_logger != null)
        {
            m_logger.logMessage(message, severityLevel);
        }
        else if (severityLevel <= 2)
        {
            System.err.println("[" + m_domain + " DS] " + message);
        }
    }

    public void logMessage(String message, Throwable throwable, int severityLevel)
    {
        if (m_logger != null)
        {
            m_logger.logMessage(message, throwable, severityLevel);
        }
        else if (severityLevel <= 2)
        {
            logMessage(message, severityLevel);
            if (throwable != null)
            {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Traces go to the logger, or to the standard output outside a container.
     */
    public void trace(int mask, String message)
    {
        trace(mask, message, null);
    }

    public void trace(int mask, String message, Throwable throwable)
    {
        if ((m_traceMask & mask) == 0)
        {
            return;
        }
        if (m_logger != null)
        {
            m_logger.logMessage(message, throwable, 6);
        }
        else
        {
            System.out.println("[" + m_domain + " DS] " + message);
            if (throwable != null)
            {
                throwable.printStackTrace(System.out);
            }
        }
    }

    public void setTraceMask(int traceMask)
    {
        m_traceMask = traceMask;
    }

    /**
     * Loads a plug-in class: through the container's loader when the DS runs in a container,
     * else from the archives of the classpath (local files) or the loader of this class.
     */
    Class loadClass(String className, String classpath) throws Exception
    {
        if (m_classLoader != null)
        {
            return m_classLoader.loadClass(className, classpath);
        }
        ClassLoader parent = DirectoryService.class.getClassLoader();
        if (classpath == null || classpath.length() == 0)
        {
            return Class.forName(className, true, parent);
        }
        ArrayList urls = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(classpath, ";");
        while (tokens.hasMoreTokens())
        {
            String entry = tokens.nextToken();
            File file = new File(entry.startsWith("sonicfs:///") ? entry.substring("sonicfs://".length()) : entry);
            if (file.exists())
            {
                urls.add(file.toURI().toURL());
            }
        }
        ClassLoader loader = urls.isEmpty() ? parent : new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]), parent);
        return Class.forName(className, true, loader);
    }

    /**
     * The items of a list of archive names, joined with ';'.
     */
    static String listToClasspath(IAttributeList list)
    {
        StringBuffer classpath = new StringBuffer();
        if (list == null)
        {
            return "";
        }
        for (int i = 0; i < list.getCount(); i++)
        {
            Object item = list.getItem(i);
            if (item == null)
            {
                continue;
            }
            if (classpath.length() > 0)
            {
                classpath.append(';');
            }
            classpath.append(item.toString());
        }
        return classpath.toString();
    }

    static EntityName validateName(String name) throws DirectoryServiceException
    {
        if (name == null)
        {
            throw new DirectoryServiceException("A null name was given.");
        }
        try
        {
            return new EntityName(name);
        }
        catch (ConfigException e)
        {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
    }

    IStorage getStorage()
    {
        return m_storage;
    }

    /**
     * The folder where the disk file handler keeps the files it serves.
     */
    String getBlobCopiesDir() throws DirectoryServiceException
    {
        File dir = new File(m_domainDir, BLOB_COPIES_DIR_NAME);
        if (!dir.exists() && !dir.mkdirs())
        {
            throw new DirectoryServiceException("Could not create " + dir.getPath());
        }
        return dir.getAbsolutePath();
    }

    private synchronized long nextTimestamp()
    {
        long now = System.currentTimeMillis();
        m_lastTimestamp = now > m_lastTimestamp ? now : m_lastTimestamp + 1;
        return m_lastTimestamp;
    }

    //--------------------------------------------------------------------------------------------
    // version, domain
    //--------------------------------------------------------------------------------------------

    public int getDirectoryServiceVersion()
    {
        return DS_VERSION;
    }

    public String getDirectoryServiceReleaseVersion()
    {
        return Version.getMajorVersion() + "." + Version.getMinorVersion() + "." + Version.getPointVersion();
    }

    public String getDomain()
    {
        return m_domain;
    }

    public long getBackupTimestamp()
    {
        return m_backupTimestamp;
    }
    //--------------------------------------------------------------------------------------------
    // the write machinery
    //--------------------------------------------------------------------------------------------

    /**
     * The changes of the running write, kept until its storage transaction ends. Writes made
     * while it runs (triggers, handlers, the name space) join it.
     */
    private final class WriteSet
    {
        ArrayList m_modItems = new ArrayList();
        ArrayList m_changes = new ArrayList();
        ArrayList m_changeTypes = new ArrayList();
        ArrayList m_tokenIds = new ArrayList();
        boolean m_isImport;
        boolean m_viewReplaced;
        int m_depth;

        void record(short type, IBasicElement change, IElement beforeImage, boolean validate)
        {
            if (validate)
            {
                m_modItems.add(new ModificationItem(type, change, beforeImage));
            }
            m_changes.add(change);
            m_changeTypes.add(new Short(type));
        }
    }

    private WriteSet beginWrite() throws DirectoryServiceException
    {
        checkOpen();
        if (m_writeSet != null)
        {
            m_writeSet.m_depth++;
            return m_writeSet;
        }
        if (m_isRestrictedBackupDS)
        {
            throw new UpdateDisallowedOnFailoverException("The backup directory service of domain " + m_domain + " can't be modified.");
        }
        WriteSet writeSet = new WriteSet();
        try
        {
            m_storage.startTransaction();
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not start a storage transaction: " + e.getMessage(), e);
        }
        m_writeSet = writeSet;
        return writeSet;
    }

    /**
     * Ends a write: the outermost one validates its changes, runs the triggers, commits and tells
     * the listeners.
     *
     * @return the token of the elements written, or null for a nested write
     */
    private INextVersionToken endWrite(WriteSet writeSet) throws DirectoryServiceException
    {
        if (writeSet.m_depth > 0)
        {
            writeSet.m_depth--;
            return null;
        }
        ArrayList modItems = new ArrayList(writeSet.m_modItems);
        try
        {
            // while the directory service opens, its parts are not all there yet
            if (!modItems.isEmpty() && m_triggerValidator != null)
            {
                m_triggerValidator.validate(modItems, writeSet.m_isImport);
                m_triggerValidator.runOnCreateTriggers(modItems);
                m_triggerValidator.runOnUpdateTriggers(modItems);
                m_triggerValidator.runOnDeleteTriggers(modItems);
            }
            if (!writeSet.m_modItems.isEmpty() && m_backRefMgr != null)
            {
                m_backRefMgr.updateBackReferences((IValidationElementChange[])writeSet.m_modItems.toArray(
                    new IValidationElementChange[writeSet.m_modItems.size()]));
            }
            m_nameSpace.storeUpdates();
            m_storage.commitTransaction();
        }
        catch (Exception e)
        {
            abortWrite(writeSet);
            if (e instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)e;
            }
            throw new DirectoryServiceException(e.toString(), e);
        }
        m_writeSet = null;
        if (writeSet.m_viewReplaced)
        {
            // the view (and perhaps the storage hints) came from a client or a document
            m_nameSpace.reset();
        }

        if (!modItems.isEmpty() && m_triggerValidator != null)
        {
            try
            {
                m_triggerValidator.runAfterCreateTriggers(modItems);
                m_triggerValidator.runAfterUpdateTriggers(modItems);
                m_triggerValidator.runAfterDeleteTriggers(modItems);
            }
            catch (DirectoryServiceException e)
            {
                logMessage("A post commit trigger failed, trace follows...", e, 2);
            }
        }
        notifyChanges(writeSet);
        m_nameSpace.doNotify();
        IElementIdentity[] ids = (IElementIdentity[])writeSet.m_tokenIds.toArray(new IElementIdentity[writeSet.m_tokenIds.size()]);
        return new NextVersionToken(ids);
    }

    /**
     * Ends a write that failed: a nested one leaves the rollback to the outermost one.
     */
    private void failWrite(WriteSet writeSet)
    {
        if (writeSet.m_depth > 0)
        {
            writeSet.m_depth--;
            return;
        }
        abortWrite(writeSet);
    }

    private void abortWrite(WriteSet writeSet)
    {
        m_writeSet = null;
        try
        {
            m_storage.rollbackTransaction();
        }
        catch (StorageException e)
        {
            logMessage("Failed to roll back a storage transaction, trace follows...", e, 1);
        }
        m_nameSpace.reset();
    }

    private static DirectoryServiceException toDSException(Exception e)
    {
        if (e instanceof DirectoryServiceException)
        {
            return (DirectoryServiceException)e;
        }
        return new DirectoryServiceException(e.toString(), e);
    }

    //--------------------------------------------------------------------------------------------
    // notifications
    //--------------------------------------------------------------------------------------------

    /**
     * The subscription of a listener to all the changes.
     */
    private final class Consumer implements INotificationConsumer
    {
        private IArrayElementNotificationListener m_listener;

        Consumer(IArrayElementNotificationListener listener)
        {
            m_listener = listener;
        }

        public void close()
        {
            synchronized (m_listeners)
            {
                m_listeners.remove(this);
            }
        }
    }

    /**
     * A change as told to the element change handlers.
     */
    private static final class ElementChange implements IElementChange, com.bradetec.mf.common.config.IFSElementChange
    {
        private IBasicElement m_element;
        private short m_type;
        private String m_logicalPath;

        ElementChange(IBasicElement element, short type, String logicalPath)
        {
            m_element = element;
            m_type = type;
            m_logicalPath = logicalPath;
        }

        public IBasicElement getElement()
        {
            return m_element;
        }

        public short getChangeType()
        {
            return m_type;
        }

        public String getLogicalPath()
        {
            return m_logicalPath;
        }
    }

    public INotificationConsumer subscribeAll(IArrayElementNotificationListener listener)
    {
        Consumer consumer = new Consumer(listener);
        synchronized (m_listeners)
        {
            m_listeners.add(consumer);
        }
        return consumer;
    }

    public void subscribeNaming(INamingListener listener)
    {
        m_namingListener = listener;
        m_nameSpace.subscribe(new NamingFanOut());
        m_handlers.subscribe(new NamingFanOut());
    }

    /**
     * Hands the naming notifications of the name space and the handlers to the naming listener
     * and the name change handlers.
     */
    private final class NamingFanOut implements INamingListener
    {
        public void onNotification(INamingNotification notification)
        {
            ArrayList list = new ArrayList();
            list.add(notification);
            onNotifications(list);
        }

        public void onNotifications(ArrayList notifications)
        {
            if (m_namingListener != null)
            {
                try
                {
                    m_namingListener.onNotifications(notifications);
                }
                catch (Throwable t)
                {
                    logMessage("A naming listener failed, trace follows...", t, 2);
                }
            }
            Object[] handlers;
            synchronized (m_nameChangeHandlers)
            {
                handlers = m_nameChangeHandlers.toArray();
            }
            for (int i = 0; i < handlers.length; i++)
            {
                for (int j = 0; j < notifications.size(); j++)
                {
                    try
                    {
                        ((INameChangeHandler)handlers[i]).onNamingNotification((INamingNotification)notifications.get(j));
                    }
                    catch (Throwable t)
                    {
                        logMessage("A name change handler failed, trace follows...", t, 2);
                    }
                }
            }
        }
    }

    private void notifyChanges(WriteSet writeSet)
    {
        if (writeSet.m_changes.isEmpty())
        {
            return;
        }
        IBasicElement[] changes = (IBasicElement[])writeSet.m_changes.toArray(new IBasicElement[writeSet.m_changes.size()]);
        if ((m_traceMask & TRACE_UPDATES) > 0)
        {
            for (int i = 0; i < changes.length; i++)
            {
                trace(TRACE_UPDATES, "Changed: " + changes[i].getIdentity().getName() + " (" + writeSet.m_changeTypes.get(i) + ")");
            }
        }
        Object[] consumers;
        synchronized (m_listeners)
        {
            consumers = m_listeners.toArray();
        }
        for (int i = 0; i < consumers.length; i++)
        {
            try
            {
                ((Consumer)consumers[i]).m_listener.elementsChanged(changes);
            }
            catch (Throwable t)
            {
                logMessage("A change listener failed, trace follows...", t, 2);
            }
        }
        Object[] handlers;
        Object[] fsHandlers;
        synchronized (m_elementChangeHandlers)
        {
            handlers = m_elementChangeHandlers.toArray();
            fsHandlers = m_fsElementChangeHandlers.toArray();
        }
        for (int i = 0; i < changes.length; i++)
        {
            short type = ((Short)writeSet.m_changeTypes.get(i)).shortValue();
            for (int j = 0; j < handlers.length; j++)
            {
                try
                {
                    ((IElementChangeHandler)handlers[j]).handleElementChange(new ElementChange(changes[i], type, null));
                }
                catch (Throwable t)
                {
                    logMessage("An element change handler failed, trace follows...", t, 2);
                }
            }
            if (fsHandlers.length > 0)
            {
                String logical = null;
                try
                {
                    logical = storageToLogical(changes[i].getIdentity().getName());
                }
                catch (DirectoryServiceException e)
                {
                }
                if (logical == null)
                {
                    continue;
                }
                IBasicElement logicalChange = translateToLogical(changes[i], logical);
                for (int j = 0; j < fsHandlers.length; j++)
                {
                    try
                    {
                        ((IElementChangeHandler)fsHandlers[j]).handleElementChange(new ElementChange(logicalChange, type, logical));
                    }
                    catch (Throwable t)
                    {
                        logMessage("An element change handler failed, trace follows...", t, 2);
                    }
                }
            }
        }
    }

    public void registerElementChangeHandler(IElementChangeHandler handler)
    {
        synchronized (m_elementChangeHandlers)
        {
            m_elementChangeHandlers.add(handler);
        }
    }

    public void unregisterElementChangeHandler(IElementChangeHandler handler)
    {
        synchronized (m_elementChangeHandlers)
        {
            m_elementChangeHandlers.remove(handler);
        }
    }

    public void registerFSElementChangeHandler(IElementChangeHandler handler)
    {
        m_fsInterfaceInUse = true;
        synchronized (m_elementChangeHandlers)
        {
            m_fsElementChangeHandlers.add(handler);
        }
    }

    public void unregisterFSElementChangeHandler(IElementChangeHandler handler)
    {
        synchronized (m_elementChangeHandlers)
        {
            m_fsElementChangeHandlers.remove(handler);
        }
    }

    public void registerNameChangeHandler(INameChangeHandler handler)
    {
        synchronized (m_nameChangeHandlers)
        {
            if (m_nameChangeHandlers.isEmpty() && m_namingListener == null)
            {
                m_nameSpace.subscribe(new NamingFanOut());
            }
            m_nameChangeHandlers.add(handler);
        }
    }

    public void unregisterNameChangeHandler(INameChangeHandler handler)
    {
        synchronized (m_nameChangeHandlers)
        {
            m_nameChangeHandlers.remove(handler);
        }
    }

    public boolean isFSInterfaceInUse()
    {
        return m_fsInterfaceInUse;
    }

    public synchronized void suspendChangeNotifications(String path, String[] types) throws DirectoryServiceException
    {
        m_suspendedNotifications.put(path, types == null ? new String[0] : types);
    }

    public synchronized void resumeChangeNotifications(String path) throws DirectoryServiceException
    {
        m_suspendedNotifications.remove(path);
    }

    public synchronized void resumeAllChangeNotifications() throws DirectoryServiceException
    {
        m_suspendedNotifications.clear();
    }

    public synchronized boolean areNotificationsSuspended(String path)
    {
        return m_suspendedNotifications.containsKey(path);
    }

    //--------------------------------------------------------------------------------------------
    // elements in storage
    //--------------------------------------------------------------------------------------------

    /**
     * The element as stored, or null.
     *
     * @param forUpdate false gives it read only
     */
    IDirElement getElementAsIs(String name, boolean forUpdate) throws DirectoryServiceException
    {
        EntityName nameE = validateName(name);
        if (nameE.isRoot())
        {
            return null;
        }
        try
        {
            IDirElement element = m_storage.getElement(nameE);
            if (element != null && !forUpdate)
            {
                ((Element)element).setReadOnly(true);
            }
            return element;
        }
        catch (com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException e)
        {
            return null;
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not read " + name + ": " + e.getMessage(), e);
        }
    }

    boolean directoryExists(String dirName) throws DirectoryServiceException
    {
        EntityName nameE = validateName(dirName);
        return nameE.isRoot() || m_storage.directoryExists(nameE);
    }

    private void checkModify(EntityName name) throws DirectoryServiceException
    {
        if (m_authManager != null)
        {
            m_authManager.okToModify(name);
        }
    }

    private void createDirectoryPath(EntityName dirName) throws DirectoryServiceException
    {
        if (dirName.isRoot() || m_storage.directoryExists(dirName))
        {
            return;
        }
        createDirectoryPath(dirName.getParentEntity());
        try
        {
            m_storage.createDirectory(dirName);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not create " + dirName.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stores a new element: version 1, a new creation timestamp.
     *
     * @param replace an element of that name is replaced (its blob and the elements subclassed
     *        from it stay, and so does its super element unless the new one names another), else
     *        it is an error
     */
    private IDirElement createElementInternal(WriteSet writeSet, IDirElement element, boolean replace)
        throws DirectoryServiceException
    {
        String name = element.getIdentity().getName();
        EntityName nameE = validateName(name);
        checkModify(nameE);
        if (m_storage.directoryExists(nameE))
        {
            throw new DirectoryServiceException("Can't create element " + name + ", a directory has that name.");
        }
        IDirElement existing = getElementAsIs(name, false);
        if (existing != null)
        {
            if (!replace)
            {
                throw new DirectoryServiceException("Element " + name + " already exists.");
            }
            deleteElementInternal(writeSet, name, true, true);
        }

        Element stored = (Element)element.createWritableClone();
        ElementIdentity id = (ElementIdentity)stored.getIdentity();
        id.setVersion(1);
        id.setCreationTimestamp(nextTimestamp());
        stored.setReadOnly(true);
        try
        {
            createDirectoryPath(nameE.getParentEntity());
            m_storage.setElement(nameE, stored, true);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not store " + name + ": " + e.getMessage(), e);
        }
        writeSet.record(CREATE, stored, null, true);
        writeSet.m_tokenIds.add(id.createClone());

        String superName = existing == null ? null : ((Element)existing).getSuperElementName();
        if (superName != null && !superName.equals(name) && !superName.equals(stored.getSuperElementName()))
        {
            removeFromSuper(writeSet, superName, name);
        }
        String[] subclassed = stored.getSubclassedList();
        for (int i = 0; i < subclassed.length; i++)
        {
            propagateToSubclassed(writeSet, stored, subclassed[i]);
        }
        return stored;
    }

    /**
     * Applies a delta to the stored element; the delta must be made on the stored version.
     */
    private IDirElement updateElementInternal(WriteSet writeSet, IDeltaElement delta, boolean validate)
        throws DirectoryServiceException
    {
        String name = delta.getIdentity().getName();
        EntityName nameE = validateName(name);
        checkModify(nameE);
        Element stored = (Element)getElementAsIs(name, true);
        IElementIdentity deltaId = delta.getIdentity();
        if (stored == null)
        {
            throw new VersionOutofSyncException("Element " + name + " does not exist.");
        }
        IElementIdentity storedId = stored.getIdentity();
        if (storedId.getCreationTimestamp() != deltaId.getCreationTimestamp() || storedId.getVersion() != deltaId.getVersion())
        {
            throw new VersionOutofSyncException("The update of " + name + " was made on version " + deltaId.getVersion()
                                                + "; the stored version is " + storedId.getVersion() + ".");
        }
        Element before = (Element)stored.createClone();
        before.setReadOnly(true);
        try
        {
            stored.doApplyDelta(toDeltaElement(delta).createClone());
        }
        catch (VersionMisMatchException e)
        {
            throw new VersionOutofSyncException("The update of " + name + " does not match the stored version.");
        }
        if (stored.getSuperElementName() != null && !stored.getSuperElementName().equals(name))
        {
            updateSubclassingDelta(stored);
        }
        stored.setReadOnly(true);
        writeStored(nameE, stored);
        writeSet.record(UPDATE, delta, before, validate);
        writeSet.m_tokenIds.add(((ElementIdentity)deltaId).createClone());

        String[] subclassed = stored.getSubclassedList();
        for (int i = 0; i < subclassed.length; i++)
        {
            propagateToSubclassed(writeSet, stored, subclassed[i]);
        }
        return stored;
    }

    private static DeltaElement toDeltaElement(IDeltaElement delta)
    {
        if (delta instanceof DeltaElement)
        {
            return (DeltaElement)delta;
        }
        return new DeltaElement(delta.getIdentity(), delta.getDeltaAttributes());
    }

    private void writeStored(EntityName nameE, IDirElement element) throws DirectoryServiceException
    {
        try
        {
            m_storage.setElement(nameE, element, true);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not store " + nameE.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes an element and its blob.
     *
     * @param replaced the element is replaced: its blob, the elements subclassed from it and its
     *        place in the list of its super element stay (see createElementInternal)
     * @return the identity of the deleted element, or null if there was none
     */
    private IElementIdentity deleteElementInternal(WriteSet writeSet, String name, boolean validate, boolean replaced)
        throws DirectoryServiceException
    {
        EntityName nameE = validateName(name);
        checkModify(nameE);
        Element stored = (Element)getElementAsIs(name, false);
        if (stored == null)
        {
            return null;
        }
        String[] subclassed = stored.getSubclassedList();
        if (subclassed.length > 0 && !replaced)
        {
            throw new DirectoryServiceException("Element " + name + " can't be deleted: " + subclassed.length
                                                + " element(s) are subclassed from it, such as " + subclassed[0] + ".");
        }
        String superName = stored.getSuperElementName();
        if (superName != null && !superName.equals(name) && !replaced)
        {
            removeFromSuper(writeSet, superName, name);
        }
        try
        {
            m_storage.deleteElement(nameE);
            if (!replaced)
            {
                deleteBlobInternal(name);
            }
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not delete " + name + ": " + e.getMessage(), e);
        }
        writeSet.record(DELETE, Element.createDeletedElement(stored.getIdentity()), stored, validate);
        if (nameE.getName().equals(VIEW_ELEMENT))
        {
            // the name space takes the empty view (see getView) after the write
            writeSet.m_viewReplaced = true;
        }
        return stored.getIdentity();
    }

    /**
     * A whole element, a delta or a deleted element: stored as it says.
     */
    private IDirElement setElementInternal(WriteSet writeSet, IBasicElement element, boolean replace)
        throws DirectoryServiceException
    {
        if (element instanceof IDeltaElement)
        {
            return updateElementInternal(writeSet, (IDeltaElement)element, true);
        }
        if (element.isDeleted())
        {
            deleteElementInternal(writeSet, element.getIdentity().getName(), true, false);
            return null;
        }
        IDirElement dirElement = (IDirElement)element;
        if (!replace && dirElement.getIdentity().getCreationTimestamp() != 0)
        {
            // a whole element that was read from the directory: it replaces the stored version
            IDirElement stored = getElementAsIs(dirElement.getIdentity().getName(), false);
            if (stored != null)
            {
                if (!stored.getIdentity().equalEntity(dirElement.getIdentity())
                    || stored.getIdentity().getVersion() != dirElement.getIdentity().getVersion())
                {
                    throw new VersionOutofSyncException("Element " + stored.getIdentity().getName() + " was modified.");
                }
                replace = true;
            }
        }
        return createElementInternal(writeSet, dirElement, replace);
    }

    //--------------------------------------------------------------------------------------------
    // blobs in storage
    //--------------------------------------------------------------------------------------------

    private static EntityName blobName(String elementName) throws DirectoryServiceException
    {
        return validateName(BLOBS_DIR + validateName(elementName).getName());
    }

    private boolean hasBlob(String elementName) throws DirectoryServiceException
    {
        try
        {
            return m_storage.getBlobSize(blobName(elementName)) > 0;
        }
        catch (StorageException e)
        {
            return false;
        }
    }

    private void writeBlobInternal(String elementName, byte[] data) throws DirectoryServiceException
    {
        try
        {
            EntityName blobE = blobName(elementName);
            createDirectoryPath(blobE.getParentEntity());
            if (data.length == 0)
            {
                deleteBlobInternal(elementName);
                return;
            }
            m_storage.setBlob(blobE, data);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not store the blob of " + elementName + ": " + e.getMessage(), e);
        }
    }

    private void appendBlobInternal(String elementName, byte[] data, int offset) throws DirectoryServiceException
    {
        try
        {
            EntityName blobE = blobName(elementName);
            createDirectoryPath(blobE.getParentEntity());
            m_storage.appendBlob(blobE, data, offset);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not append to the blob of " + elementName + ": " + e.getMessage(), e);
        }
    }

    private void deleteBlobInternal(String elementName) throws DirectoryServiceException
    {
        if (!hasBlob(elementName))
        {
            return;
        }
        try
        {
            m_storage.deleteBlob(blobName(elementName));
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not delete the blob of " + elementName + ": " + e.getMessage(), e);
        }
    }

    private void copyBlobInternal(String fromElement, String toElement) throws DirectoryServiceException
    {
        if (!hasBlob(fromElement))
        {
            return;
        }
        try
        {
            EntityName to = blobName(toElement);
            createDirectoryPath(to.getParentEntity());
            m_storage.copyBlob(blobName(fromElement), to);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not copy the blob of " + fromElement + ": " + e.getMessage(), e);
        }
    }

    /**
     * A piece of the blob, at most BLOB_CHUNK_SIZE bytes from the offset; empty past the end.
     */
    private byte[] readBlobChunk(String elementName, int offset) throws DirectoryServiceException
    {
        try
        {
            EntityName blobE = blobName(elementName);
            long size = m_storage.getBlobSize(blobE);
            if (offset >= size)
            {
                return new byte[0];
            }
            byte[] bytes = m_storage.getBlob(blobE, offset, BLOB_CHUNK_SIZE);
            return bytes == null ? new byte[0] : bytes;
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not read the blob of " + elementName + ": " + e.getMessage(), e);
        }
    }

    private byte[] readWholeBlob(String elementName) throws DirectoryServiceException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int offset = 0;
        while (true)
        {
            byte[] chunk = readBlobChunk(elementName, offset);
            bytes.write(chunk, 0, chunk.length);
            offset += chunk.length;
            if (chunk.length < BLOB_CHUNK_SIZE)
            {
                break;
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] readStream(InputStream stream) throws DirectoryServiceException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new DirectoryServiceException("Could not read the blob: " + e.toString(), e);
        }
    }
    //--------------------------------------------------------------------------------------------
    // subclassing (templates)
    //--------------------------------------------------------------------------------------------

    private static final String SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";

    /**
     * A writable copy of the element without its system attributes, under the given identity.
     */
    private static Element userCopy(IDirElement element, IElementIdentity id)
    {
        Element copy = (Element)element.createWritableClone();
        copy.setNewIdentity(((ElementIdentity)id).createClone());
        try
        {
            if (copy.getAttributes().getAttribute(SYSTEM_ATTRIBUTES) != null)
            {
                copy.getAttributes().deleteAttribute(SYSTEM_ATTRIBUTES);
            }
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString(), e);
        }
        return copy;
    }

    /**
     * The changes that make the subclassed element out of its super element (system attributes
     * left out).
     */
    private static DeltaElement subclassingDelta(IDirElement superElement, IDirElement subElement)
    {
        Element superUser = userCopy(superElement, subElement.getIdentity());
        Element subUser = userCopy(subElement, subElement.getIdentity());
        return superUser.createDelta(subUser);
    }

    private void updateSubclassingDelta(Element sub) throws DirectoryServiceException
    {
        IDirElement superElement = getElementAsIs(sub.getSuperElementName(), false);
        if (superElement == null)
        {
            return;
        }
        sub.setSubclassingDelta(subclassingDelta(superElement, sub).toBytes());
    }

    /**
     * The subclassed element made again out of its super element and its subclassing delta.
     */
    private Element deriveSubclassed(IDirElement superElement, IDirElement sub, DeltaElement delta)
        throws DirectoryServiceException
    {
        ElementIdentity id = ((ElementIdentity)sub.getIdentity()).createClone();
        Element derived = userCopy(superElement, id);
        try
        {
            derived.doApplyDelta(new DeltaElement(id, delta.getDeltaAttributes()));
        }
        catch (VersionMisMatchException e)
        {
            throw new DirectoryServiceException("Could not apply the subclassing delta of " + id.getName(), e);
        }
        derived.setNewIdentity(id);
        copySystemAttributes(sub, derived);
        derived.addSuperAttribute(superElement.getIdentity().getName());
        derived.setSubclassingDelta(delta.toBytes());
        return derived;
    }

    /**
     * Copies the simple system attributes of one element to another.
     */
    private static void copySystemAttributes(IDirElement from, Element to)
    {
        IAttributeSet system = (IAttributeSet)from.getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (system == null)
        {
            return;
        }
        try
        {
            IAttributeSet target = (IAttributeSet)to.getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
            if (target == null)
            {
                target = to.getAttributes().createAttributeSet(SYSTEM_ATTRIBUTES);
            }
            Iterator names = system.getAttributes().keySet().iterator();
            while (names.hasNext())
            {
                String name = (String)names.next();
                Object value = system.getAttribute(name);
                if (!(value instanceof IAttributeSet) && !(value instanceof IAttributeList))
                {
                    target.setObjectAttribute(name, value);
                }
            }
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString(), e);
        }
    }

    /**
     * Stores a new version of an element made by the directory service itself; the listeners get
     * the difference.
     */
    private void replaceStored(WriteSet writeSet, IDirElement before, Element after, boolean validate)
        throws DirectoryServiceException
    {
        ElementIdentity id = ((ElementIdentity)before.getIdentity()).createClone();
        Element beforeCopy = (Element)before.createClone();
        DeltaElement delta = beforeCopy.createDelta(after);
        ElementIdentity newId = ((ElementIdentity)after.getIdentity()).createClone();
        newId.setVersion(id.getVersion() + 1);
        after.setNewIdentity(newId);
        after.setReadOnly(true);
        writeStored(validateName(id.getName()), after);
        beforeCopy.setReadOnly(true);
        writeSet.record(UPDATE, delta, beforeCopy, validate);
        writeSet.m_tokenIds.add(id);
    }

    private void propagateToSubclassed(WriteSet writeSet, IDirElement superElement, String subName)
        throws DirectoryServiceException
    {
        Element sub = (Element)getElementAsIs(subName, true);
        if (sub == null)
        {
            return;
        }
        DeltaElement delta = (DeltaElement)sub.getSubclassingDelta();
        if (delta == null)
        {
            return;
        }
        replaceStored(writeSet, sub, deriveSubclassed(superElement, sub, delta), true);
    }

    /**
     * Changes the system attributes of a super element (its list of subclassed elements).
     */
    private void updateSuperList(WriteSet writeSet, Element superElement, DeltaElement listDelta)
        throws DirectoryServiceException
    {
        Element after = (Element)superElement.createWritableClone();
        try
        {
            after.doApplyDelta(listDelta);
        }
        catch (VersionMisMatchException e)
        {
            throw new VersionOutofSyncException("The super element " + superElement.getIdentity().getName() + " changed.");
        }
        replaceStored(writeSet, superElement, after, false);
    }

    private void removeFromSuper(WriteSet writeSet, String superName, String subName) throws DirectoryServiceException
    {
        Element superElement = (Element)getElementAsIs(superName, false);
        if (superElement == null)
        {
            return;
        }
        String[] list = superElement.getSubclassedList();
        boolean listed = false;
        for (int i = 0; i < list.length; i++)
        {
            listed |= list[i].equals(subName);
        }
        if (listed)
        {
            updateSuperList(writeSet, superElement, Element.removeSubToSuperDelta(list, subName, superElement.getIdentity()));
        }
    }

    /**
     * Creates a subclassed element: the base is the delta of doneUpdateForSubclassing() on the
     * super element (the changes that make the new element) or the super element itself.
     */
    private IDirElement subclassInternal(WriteSet writeSet, IBasicElement base, String newName)
        throws DirectoryServiceException
    {
        String superName = base.getIdentity().getName();
        Element superElement = (Element)getElementAsIs(superName, false);
        if (superElement == null)
        {
            throw new DirectoryServiceException("The super element " + superName + " does not exist.");
        }
        if (superElement.getIdentity().getCreationTimestamp() != base.getIdentity().getCreationTimestamp())
        {
            throw new VersionOutofSyncException("The super element " + superName + " was replaced.");
        }
        if (superElement.getSuperElementName() != null && !superElement.getSuperElementName().equals(superName))
        {
            throw new DirectoryServiceException(superName + " is itself subclassed and can't be subclassed.");
        }
        Element sub;
        if (base instanceof IDeltaElement)
        {
            sub = userCopy(superElement, base.getIdentity());
            try
            {
                sub.doApplyDelta(toDeltaElement((IDeltaElement)base).createClone());
            }
            catch (VersionMisMatchException e)
            {
                throw new VersionOutofSyncException("The super element " + superName + " was modified.");
            }
        }
        else
        {
            sub = userCopy((IDirElement)base, base.getIdentity());
        }
        ElementIdentity id = ((ElementIdentity)base.getIdentity()).createClone();
        id.setName(validateName(newName).getName());
        id.setVersion(0);
        id.setCreationTimestamp(0);
        DeltaElement delta = subclassingDelta(superElement, userCopy(sub, id));
        Element derived = deriveSubclassed(superElement, userCopy(sub, id), delta);
        derived.removeDeltaHistory();
        derived.setReadOnly(true);
        IDirElement stored = createElementInternal(writeSet, derived, false);

        updateSuperList(writeSet, superElement, Element.addSubToSuperDelta(stored.getIdentity().getName(), superElement));
        return stored;
    }

    private void unSubclassInternal(WriteSet writeSet, String name) throws DirectoryServiceException
    {
        Element sub = (Element)getElementAsIs(name, false);
        if (sub == null)
        {
            throw new DirectoryServiceException("Element " + name + " does not exist.");
        }
        String superName = sub.getSuperElementName();
        if (superName == null || superName.equals(name))
        {
            throw new DirectoryServiceException("Element " + name + " is not subclassed.");
        }
        Element after = (Element)sub.createWritableClone();
        try
        {
            IAttributeSet system = (IAttributeSet)after.getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
            system.deleteAttribute("SUPER_REFERENCE");
            system.deleteAttribute("IS_SUBCLASSED_ELEMENT");
            system.deleteAttribute("SUBCLASSING_DELTA");
        }
        catch (ConfigException e)
        {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
        replaceStored(writeSet, sub, after, true);
        removeFromSuper(writeSet, superName, name);
    }

    private IDirElement revertToTemplateInternal(WriteSet writeSet, String name, AttributeName[] attributes)
        throws DirectoryServiceException
    {
        Element sub = (Element)getElementAsIs(name, false);
        if (sub == null)
        {
            throw new DirectoryServiceException("Element " + name + " does not exist.");
        }
        DeltaElement delta = (DeltaElement)sub.getSubclassingDelta();
        String superName = sub.getSuperElementName();
        if (delta == null || superName == null)
        {
            throw new DirectoryServiceException("Element " + name + " is not subclassed.");
        }
        IDirElement superElement = getElementAsIs(superName, false);
        // the delta is reverted through a scratch super element, the holder of subclassing deltas
        Element holder = new Element(SYSTEM_DIR + "/revert", "revert", RELEASE_VERSION);
        holder.addSubclassedElement(name, delta.toBytes());
        holder.revertToTemplate(attributes, name);
        DeltaElement reverted = DeltaElement.fromBytes(holder.getSubclassedDelta(name));
        Element derived = deriveSubclassed(superElement, sub, reverted);
        replaceStored(writeSet, sub, derived, true);
        return getElementAsIs(name, false);
    }
    //--------------------------------------------------------------------------------------------
    // admin interface: reads (storage names)
    //--------------------------------------------------------------------------------------------

    public synchronized IDirElement getElement(String path, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        trace(TRACE_ALL_ACCESS, "getElement " + path);
        // the containers read the backup version of the directory service at boot
        if (VERSION_INFO_ELEMENT.equals(path))
        {
            return createVersionInfo();
        }
        return getElementAsIs(path, forUpdate);
    }

    /**
     * @param getSubclassingDelta the stored element keeps its subclassing delta in any case
     */
    public synchronized IDirElement getElement(String path, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException
    {
        return getElement(path, forUpdate);
    }

    /**
     * @return the element (and the version information of the directory service) if it changed
     *         since the caller's identity or since the caller's backup version, else null
     */
    public synchronized IDirElement[] getElementIfUpdated(long timestamp, String path, IElementIdentity id)
        throws DirectoryServiceException
    {
        checkOpen();
        IDirElement element = getElementAsIs(path, false);
        boolean changed = timestamp != m_backupTimestamp || id == null;
        if (!changed)
        {
            changed = element == null ? true : !((ElementIdentity)element.getIdentity()).equalVersion(id);
        }
        if (!changed)
        {
            return null;
        }
        IDirElement result = element != null ? element : (id != null ? Element.createDeletedElement(id) : null);
        if (result == null)
        {
            return null;
        }
        return new IDirElement[] { result, createVersionInfo() };
    }

    public synchronized IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException
    {
        return getElements(query, forUpdate, false);
    }

    public synchronized IDirElement[] getElements(Query query, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException
    {
        checkOpen();
        return runQuery(query, forUpdate, false);
    }

    /**
     * Runs a query: the elements of its From part that pass its Where part, ordered and cut to
     * the attributes of its Select part.
     *
     * @param logical the names of the query and of the result are logical names
     */
    private IDirElement[] runQuery(Query query, boolean forUpdate, boolean logical) throws DirectoryServiceException
    {
        ArrayList candidates = new ArrayList();
        Object from = query.getFrom();
        if (from instanceof FromElementList)
        {
            String[] names = ((FromElementList)from).getElementNames();
            for (int i = 0; i < names.length; i++)
            {
                IDirElement element = logical ? getFSElementInternal(names[i], forUpdate) : getElementAsIs(names[i], forUpdate);
                if (element != null)
                {
                    candidates.add(element);
                }
            }
        }
        else if (from instanceof FromDirectory)
        {
            String dir = ((FromDirectory)from).getDirectoryName();
            IDirElement[] elements = logical ? getFSElements(dir, forUpdate) : getAllElementsInternal(dir, forUpdate);
            Collections.addAll(candidates, elements);
        }
        else if (from instanceof FromFolder)
        {
            Collections.addAll(candidates, getFSElements(((FromFolder)from).getFolderName(), forUpdate));
        }
        else if (from instanceof FromElementType)
        {
            collectByType("/", ((FromElementType)from).getType(), forUpdate, candidates);
            if (logical)
            {
                ArrayList translated = new ArrayList();
                for (int i = 0; i < candidates.size(); i++)
                {
                    IDirElement element = (IDirElement)candidates.get(i);
                    String logicalName = storageToLogical(element.getIdentity().getName());
                    if (logicalName != null)
                    {
                        translated.add(translateToLogical(element, logicalName));
                    }
                }
                candidates = translated;
            }
        }
        else
        {
            throw new DirectoryServiceException("The query has no valid From part: " + query);
        }

        ArrayList result = new ArrayList();
        ElementSelection selection = query.getSelect() == null ? null : new ElementSelection(query.getSelect());
        for (int i = 0; i < candidates.size(); i++)
        {
            IDirElement element = (IDirElement)candidates.get(i);
            if (query.getWhere() != null && !ElementEvaluation.evaluate(element, query.getWhere()))
            {
                continue;
            }
            if (selection != null)
            {
                try
                {
                    boolean readOnly = element.isReadOnly();
                    ((Element)element).setReadOnly(false);
                    selection.removeUnselectedAttributes(element);
                    ((Element)element).setReadOnly(readOnly);
                }
                catch (ConfigException e)
                {
                    throw new DirectoryServiceException(e.getMessage(), e);
                }
            }
            result.add(element);
        }
        if (query.getOrderedBy() != null)
        {
            final com.bradetec.mf.common.config.query.ElementComparator comparator = query.getOrderedBy().getComparator();
            Collections.sort(result, new java.util.Comparator()
            {
                public int compare(Object a, Object b)
                {
                    try
                    {
                        return comparator.compare(a, b, DirectoryService.this);
                    }
                    catch (Exception e)
                    {
                        return comparator.compare(a, b);
                    }
                }
            });
        }
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    private void collectByType(String dir, String type, boolean forUpdate, ArrayList into) throws DirectoryServiceException
    {
        IDirElement[] elements = getAllElementsInternal(dir, forUpdate);
        for (int i = 0; i < elements.length; i++)
        {
            if (type.equals(elements[i].getIdentity().getType()))
            {
                into.add(elements[i]);
            }
        }
        IDirIdentity[] dirs = listDirectoriesInternal(dir);
        for (int i = 0; i < dirs.length; i++)
        {
            if (!dirs[i].getName().equals(SYSTEM_DIR))
            {
                collectByType(dirs[i].getName(), type, forUpdate, into);
            }
        }
    }

    public synchronized IIdentity getIdentity(String path) throws DirectoryServiceException
    {
        checkOpen();
        EntityName nameE = validateName(path);
        if (nameE.isRoot() || m_storage.directoryExists(nameE))
        {
            return new DirIdentity(nameE.getName());
        }
        IDirElement element = getElementAsIs(path, false);
        return element == null ? null : element.getIdentity();
    }

    public IIdentity lookupIdentity(String path) throws DirectoryServiceException
    {
        return getIdentity(path);
    }

    public synchronized IDirElement[] getAllElements(String path, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        return getAllElementsInternal(path, forUpdate);
    }

    public IDirElement[] getAllElementsCompressed(String path, boolean forUpdate) throws DirectoryServiceException
    {
        return getAllElements(path, forUpdate);
    }

    private IDirElement[] getAllElementsInternal(String path, boolean forUpdate) throws DirectoryServiceException
    {
        EntityName nameE = validateName(path);
        checkDirectory(nameE);
        try
        {
            IDirElement[] elements = m_storage.getAllElements(nameE);
            for (int i = 0; i < elements.length; i++)
            {
                ((Element)elements[i]).setReadOnly(!forUpdate);
            }
            return elements;
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not read " + path + ": " + e.getMessage(), e);
        }
    }

    private void checkDirectory(EntityName dirName) throws DirectoryServiceException
    {
        if (!dirName.isRoot() && !m_storage.directoryExists(dirName))
        {
            throw new DirectoryDoesNotExistException("Directory " + dirName.getName() + " does not exist.");
        }
    }

    /**
     * The elements stored under a name (the directory export reads them one name at a time).
     */
    public synchronized IDirElement[] getElements(String elementName, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        IDirElement element = getElementAsIs(elementName, forUpdate);
        return element == null ? new IDirElement[0] : new IDirElement[] { element };
    }

    public synchronized IIdentity[] listAll(String path) throws DirectoryServiceException
    {
        checkOpen();
        EntityName nameE = validateName(path);
        checkDirectory(nameE);
        try
        {
            return (IIdentity[])hideSystemStorage(nameE, m_storage.listAll(nameE), new IIdentity[0]);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not list " + path + ": " + e.getMessage(), e);
        }
    }

    public synchronized IDirIdentity[] listDirectories(String path) throws DirectoryServiceException
    {
        checkOpen();
        return listDirectoriesInternal(path);
    }

    private IDirIdentity[] listDirectoriesInternal(String path) throws DirectoryServiceException
    {
        EntityName nameE = validateName(path);
        checkDirectory(nameE);
        try
        {
            return (IDirIdentity[])hideSystemStorage(nameE, m_storage.listDirectories(nameE), new IDirIdentity[0]);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not list " + path + ": " + e.getMessage(), e);
        }
    }

    public synchronized IElementIdentity[] listElements(String path) throws DirectoryServiceException
    {
        checkOpen();
        EntityName nameE = validateName(path);
        checkDirectory(nameE);
        try
        {
            return m_storage.listElements(nameE);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not list " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Leaves the blob folder out of the root listings.
     */
    private static Object[] hideSystemStorage(EntityName dir, IIdentity[] ids, Object[] type)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            if (!(dir.isRoot() && ids[i] instanceof IDirIdentity && ids[i].getName().equals(BLOBS_DIR)))
            {
                list.add(ids[i]);
            }
        }
        return list.toArray((Object[])java.lang.reflect.Array.newInstance(type.getClass().getComponentType(), list.size()));
    }
    //--------------------------------------------------------------------------------------------
    // admin interface: writes (storage names)
    //--------------------------------------------------------------------------------------------

    public synchronized void createDirectory(String path) throws DirectoryServiceException
    {
        EntityName nameE = validateName(path);
        WriteSet writeSet = beginWrite();
        try
        {
            checkModify(nameE);
            if (nameE.isRoot() || m_storage.directoryExists(nameE))
            {
                throw new DirectoryServiceException("Directory " + nameE.getName() + " already exists.");
            }
            if (getElementAsIs(path, false) != null)
            {
                throw new DirectoryServiceException("Can't create directory " + path + ", an element has that name.");
            }
            createDirectoryPath(nameE);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public void deleteDirectory(String path) throws DirectoryServiceException
    {
        deleteDirectory(path, null);
    }

    public synchronized void deleteDirectory(String path, IDeltaView view) throws DirectoryServiceException
    {
        EntityName nameE = validateName(path);
        WriteSet writeSet = beginWrite();
        try
        {
            if (m_authManager != null)
            {
                m_authManager.okToDeleteDir(nameE);
            }
            if (nameE.isRoot() || nameE.getName().equals(SYSTEM_DIR))
            {
                throw new DirectoryServiceException("Directory " + nameE.getName() + " can't be deleted.");
            }
            checkDirectory(nameE);
            if (m_storage.listAll(nameE).length > 0)
            {
                throw new DirectoryServiceException("Directory " + nameE.getName() + " is not empty.");
            }
            applyDeltaView(writeSet, view);
            m_storage.deleteDirectory(nameE);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    public synchronized IElementIdentity deleteElement(String path, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        IElementIdentity id;
        try
        {
            applyDeltaView(writeSet, view);
            id = deleteElementInternal(writeSet, path, true, false);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
        return id;
    }

    /**
     * Deletes elements in one change (the authentication manager drops external principals).
     */
    synchronized void deleteElements(String[] names) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            for (int i = 0; i < names.length; i++)
            {
                deleteElementInternal(writeSet, names[i], true, false);
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    /**
     * Stores whole elements, replacing those of the same name, and deletes others, in one change.
     */
    synchronized void importFromList(IDirElement[] elements, String[] deleteList) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        writeSet.m_isImport = true;
        try
        {
            if (deleteList != null)
            {
                for (int i = 0; i < deleteList.length; i++)
                {
                    deleteElementInternal(writeSet, deleteList[i], true, false);
                }
            }
            for (int i = 0; i < elements.length; i++)
            {
                createElementInternal(writeSet, elements[i], true);
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    public synchronized INextVersionToken setElement(IBasicElement element, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            applyDeltaView(writeSet, view);
            setElementInternal(writeSet, element, false);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        return endWrite(writeSet);
    }

    public synchronized INextVersionToken setElements(IBasicElement[] elements, String[] deletePaths, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            applyDeltaView(writeSet, view);
            // the deletes come first: a caller may delete the element it sets anew (null: none)
            for (int i = 0; deletePaths != null && i < deletePaths.length; i++)
            {
                if (deletePaths[i] != null)
                {
                    deleteElementInternal(writeSet, deletePaths[i], true, false);
                }
            }
            for (int i = 0; elements != null && i < elements.length; i++)
            {
                if (elements[i] != null)
                {
                    setElementInternal(writeSet, elements[i], false);
                }
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        return endWrite(writeSet);
    }

    public IDirElement cloneElement(String source, String target, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        return cloneElement(source, target, false, view);
    }

    public IDirElement cloneElement(IBasicElement source, String target, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        return cloneElement(source, target, false, view);
    }

    /**
     * @param createTemplate the clone becomes a template (an element others are subclassed from)
     */
    public synchronized IDirElement cloneElement(String source, String target, boolean createTemplate, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        IDirElement element = getElementAsIs(source, false);
        if (element == null)
        {
            throw new DirectoryServiceException("Element " + source + " does not exist.");
        }
        return cloneElement(element, target, createTemplate, view);
    }

    public synchronized IDirElement cloneElement(IBasicElement source, String target, boolean createTemplate, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        IDirElement clone;
        try
        {
            applyDeltaView(writeSet, view);
            clone = cloneInternal(writeSet, source, target, createTemplate);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
        return clone;
    }

    /**
     * Copies an element (with the changes of a delta, if a delta is given) and its blob under a
     * new name; the copy is not subclassed from anything.
     */
    private IDirElement cloneInternal(WriteSet writeSet, IBasicElement source, String target, boolean createTemplate)
        throws DirectoryServiceException
    {
        String sourceName = source.getIdentity().getName();
        Element copy;
        if (source instanceof IDeltaElement)
        {
            Element stored = (Element)getElementAsIs(sourceName, true);
            if (stored == null)
            {
                throw new DirectoryServiceException("Element " + sourceName + " does not exist.");
            }
            try
            {
                stored.doApplyDelta(toDeltaElement((IDeltaElement)source).createClone());
            }
            catch (VersionMisMatchException e)
            {
                throw new VersionOutofSyncException("Element " + sourceName + " was modified.");
            }
            copy = stored;
        }
        else
        {
            copy = (Element)((IDirElement)source).createWritableClone();
        }
        IElementIdentity sourceId = source.getIdentity();
        ElementIdentity id = new ElementIdentity(validateName(target).getName(), sourceId.getType(), sourceId.getReleaseVersion());
        copy.setNewIdentity(id);
        try
        {
            IAttributeSet system = (IAttributeSet)copy.getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
            if (system != null)
            {
                String[] subclassingAttributes = { "SUPER_REFERENCE", "IS_SUBCLASSED_ELEMENT", "SUBCLASSING_DELTA",
                                                   "IS_SUPER_ELEMENT", "SUBCLASSED_ELEMENTS", "IS_TEMPLATE" };
                for (int i = 0; i < subclassingAttributes.length; i++)
                {
                    if (system.getAttribute(subclassingAttributes[i]) != null)
                    {
                        system.deleteAttribute(subclassingAttributes[i]);
                    }
                }
            }
        }
        catch (ConfigException e)
        {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
        if (createTemplate)
        {
            copy.setTemplate();
        }
        IDirElement stored = createElementInternal(writeSet, copy, false);
        copyBlobInternal(sourceName, stored.getIdentity().getName());
        return stored;
    }

    public synchronized IDirElement subclassElement(IBasicElement base, String path, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        IDirElement sub;
        try
        {
            applyDeltaView(writeSet, view);
            sub = subclassInternal(writeSet, base, path);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
        return sub;
    }

    public synchronized void unSubclassElement(String path, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            applyDeltaView(writeSet, view);
            unSubclassInternal(writeSet, path);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    public synchronized void setElementReleaseVersion(String path, String releaseVersion) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            Element stored = (Element)getElementAsIs(path, false);
            if (stored == null)
            {
                throw new DirectoryServiceException("Element " + path + " does not exist.");
            }
            ElementIdentity id = ((ElementIdentity)stored.getIdentity()).createClone();
            Element after = (Element)stored.createWritableClone();
            ElementIdentity newId = new ElementIdentity(id.getName(), id.getType(), releaseVersion);
            newId.setVersion(id.getVersion());
            newId.setCreationTimestamp(id.getCreationTimestamp());
            after.setNewIdentity(newId);
            replaceStored(writeSet, stored, after, true);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    //--------------------------------------------------------------------------------------------
    // blobs (storage names)
    //--------------------------------------------------------------------------------------------

    public void attachBlob(IBasicElement element, InputStream stream, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        attachBlob(element, readStream(stream), view);
    }

    public synchronized void attachBlob(IBasicElement element, byte[] data, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            applyDeltaView(writeSet, view);
            attachBlobInternal(writeSet, element, data);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    private void attachBlobInternal(WriteSet writeSet, IBasicElement element, byte[] data) throws DirectoryServiceException
    {
        String name = element.getIdentity().getName();
        if (element instanceof IDeltaElement || element.getIdentity().getCreationTimestamp() == 0)
        {
            setElementInternal(writeSet, element, false);
        }
        else if (getElementAsIs(name, false) == null)
        {
            throw new DirectoryServiceException("Element " + name + " does not exist.");
        }
        writeBlobInternal(name, data);
    }
    /**
     * Writes a blob a piece at a time: the piece at offset 0 also stores the element.
     */
    public synchronized void appendBlob(IBasicElement element, byte[] blob, int offset, boolean last, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            if (offset == 0)
            {
                applyDeltaView(writeSet, view);
                attachBlobInternal(writeSet, element, new byte[0]);
            }
            appendBlobInternal(element.getIdentity().getName(), blob, offset);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    public synchronized void detachBlob(IDeltaDirElement delta, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            applyDeltaView(writeSet, view);
            setElementInternal(writeSet, delta, false);
            deleteBlobInternal(delta.getIdentity().getName());
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    /**
     * The element with its blob; a blob over BLOB_CHUNK_SIZE bytes is read on as its stream is. An
     * element without a blob comes with no blob data (a null stream).
     */
    public synchronized IBlob getBlob(String path, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        IDirElement element = getElementAsIs(path, forUpdate);
        if (element == null)
        {
            return null;
        }
        byte[] chunk = readBlobChunk(path, 0);
        try
        {
            return new Blob(element, chunk.length == 0 && m_storage.getBlob(blobName(path)) == null ? null : chunk, this);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not read the blob of " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * A piece of a blob: the element marked with the BLOB_TRANSFER_STATE of the piece (PARTIAL or
     * END) and at most BLOB_CHUNK_SIZE bytes from the offset.
     */
    public synchronized IBlob getBlob(String path, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        checkOpen();
        IDirElement element = getElementAsIs(path, true);
        if (element == null)
        {
            return null;
        }
        return chunkBlob(element, readBlobChunk(path, offset), offset, path, forUpdate);
    }

    private IBlob chunkBlob(IDirElement element, byte[] chunk, int offset, String storageName, boolean forUpdate)
        throws DirectoryServiceException
    {
        long size;
        try
        {
            size = m_storage.getBlobSize(blobName(storageName));
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
        try
        {
            Blob.markBlobState((Element)element, offset + chunk.length >= size ? IBlob.END : IBlob.PARTIAL, "BLOB_TRANSFER_STATE");
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString(), e);
        }
        ((Element)element).setReadOnly(!forUpdate);
        return new Blob(element, chunk, this);
    }

    public synchronized IBlob getEntireBlob(String path, Boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        IDirElement element = getElementAsIs(path, forUpdate != null && forUpdate.booleanValue());
        if (element == null)
        {
            return null;
        }
        return new Blob(element, readWholeBlob(path));
    }

    //--------------------------------------------------------------------------------------------
    // the view (the logical name space)
    //--------------------------------------------------------------------------------------------

    public synchronized IView getView() throws DirectoryServiceException
    {
        checkOpen();
        IDirElement viewElement = getElementAsIs(VIEW_ELEMENT, true);
        if (viewElement == null)
        {
            // the seeders delete the view with the rest of /_MFSchema: an empty one takes its
            // place, stored whole with the first change of the logical name space (or at the next
            // opening); as a copy of a stored element its changes make a delta view
            try
            {
                Element empty = newViewElement();
                empty.setReadOnly(true);
                viewElement = (IDirElement)empty.createWritableClone();
            }
            catch (ConfigException e)
            {
                throw new DirectoryServiceException(e.getMessage(), e);
            }
        }
        return new View(viewElement);
    }

    public synchronized IView setView(IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException
    {
        setViewGetToken(deltaView);
        return getView();
    }

    public synchronized INextVersionToken setViewGetToken(IDeltaView deltaView)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            applyDeltaView(writeSet, deltaView);
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        return endWrite(writeSet);
    }

    /**
     * Stores the changes a client made to the view together with its change.
     */
    private void applyDeltaView(WriteSet writeSet, IDeltaView deltaView) throws DirectoryServiceException
    {
        if (deltaView == null)
        {
            return;
        }
        IBasicElement change = deltaView.getElement();
        if (change instanceof IDeltaElement)
        {
            updateElementInternal(writeSet, (IDeltaElement)change, false);
        }
        else
        {
            createElementInternal(writeSet, (IDirElement)change, true);
        }
        writeSet.m_viewReplaced = true;
    }

    /**
     * Stores the view the logical name space changed.
     */
    public synchronized IView storeViewInternal(IView view) throws DirectoryServiceException
    {
        IDeltaView delta;
        try
        {
            delta = view.doneUpdate();
        }
        catch (ConfigException e)
        {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
        if (delta == null)
        {
            return view;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            IBasicElement change = delta.getElement();
            if (change instanceof IDeltaElement && getElementAsIs(VIEW_ELEMENT, false) != null)
            {
                updateElementInternal(writeSet, (IDeltaElement)change, false);
            }
            else
            {
                // a new view, or the empty one that replaced a deleted view (see getView)
                createElementInternal(writeSet, change instanceof IDeltaElement ? ((View)view).getConfigElement() : (IDirElement)change, true);
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
        return new View(getElementAsIs(VIEW_ELEMENT, true));
    }

    //--------------------------------------------------------------------------------------------
    // XML export and import
    //--------------------------------------------------------------------------------------------

    public synchronized String exportElementToXML(String path) throws DirectoryServiceException
    {
        checkOpen();
        IDirElement element = getElementAsIs(path, false);
        if (element == null)
        {
            throw new DirectoryServiceException("Element " + path + " does not exist.");
        }
        return ElementBuilder.exportElement(element, m_domain);
    }

    /**
     * The boot file of a container or directory service: its configuration element as a document
     * ElementFactory reads.
     */
    public String exportDSBootFileString(String filePath) throws DirectoryServiceException
    {
        return exportElementToXML(filePath);
    }

    public synchronized String exportDirectoryToXML(String path) throws DirectoryServiceException
    {
        checkOpen();
        checkDirectory(validateName(path));
        DirectoryBuilder builder = new DirectoryBuilder(validateName(path).getName());
        builder.setDirectoryService(this);
        builder.init();
        return builder.getXMLString();
    }

    /**
     * Writes the whole directory as XML to the domain folder (<domain>.xml).
     */
    public void dumpContentsToXML()
    {
        File file = new File(m_domainDir, m_domain + ".xml");
        try
        {
            String xml = exportDirectoryToXML("/");
            java.io.Writer writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), "UTF-8");
            writer.write(xml);
            writer.close();
            logMessage("The directory contents were written to " + file.getAbsolutePath(), 3);
        }
        catch (Exception e)
        {
            logMessage("Failed to write the directory contents to " + file.getAbsolutePath() + ", trace follows...", e, 2);
        }
    }

    /**
     * Imports the folders and elements of an exported document in one change; the elements
     * replace those of the same name.
     */
    public synchronized void importFromXML(String xml) throws DirectoryServiceException, InvalidXMLException
    {
        if (xml == null || xml.length() == 0)
        {
            throw new InvalidXMLException("XML file can't be empty");
        }
        Validator validator = new Validator(new StringReader(xml));
        validator.createSAXParser();
        validator.setValidation(true);
        try
        {
            validator.parseData();
        }
        catch (Exception e)
        {
            throw new InvalidXMLException(e.getMessage());
        }

        WriteSet writeSet = beginWrite();
        writeSet.m_isImport = true;
        writeSet.m_viewReplaced = true;
        try
        {
            validator.resetXMLData(new StringReader(xml));
            validator.setValidation(false);
            validator.setContentHandler(null);
            validator.setDirectoryService(this);
            validator.parseData();
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof DirectoryServiceException))
            {
                cause = cause.getCause();
            }
            if (cause instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)cause;
            }
            throw new InvalidXMLException(e.getMessage());
        }
        endWrite(writeSet);
        // the document may bring its own list of back reference types
        m_backRefMgr = new BackReferenceMgr(this, m_isRestrictedBackupDS);
    }

    /**
     * An element of the document being imported.
     */
    public synchronized void importedElement(IBasicElement element) throws Exception
    {
        WriteSet writeSet = beginWrite();
        try
        {
            if (element instanceof IDirElement && !element.isDeleted())
            {
                createElementInternal(writeSet, (IDirElement)element, true);
            }
            else
            {
                setElementInternal(writeSet, element, true);
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }
    //--------------------------------------------------------------------------------------------
    // reads by logical name (the containers)
    //--------------------------------------------------------------------------------------------

    public synchronized IElement getElementByLogicalName(String logicalName) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(logicalName);
        if (handler != null)
        {
            return m_handlers.getFSElement(handler, logicalName, false);
        }
        String storageName = logicalToStorageOrNull(logicalName);
        return storageName == null ? null : getElementAsIs(storageName, false);
    }

    public synchronized IElement[] getElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException
    {
        IElement[] elements = new IElement[logicalNames.length];
        for (int i = 0; i < logicalNames.length; i++)
        {
            elements[i] = getElementByLogicalName(logicalNames[i]);
        }
        return elements;
    }

    public synchronized IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(logicalName);
        if (handler != null)
        {
            return m_handlers.getBlobByLogicalName(handler, logicalName);
        }
        String storageName = logicalToStorageOrNull(logicalName);
        return storageName == null ? null : getBlob(storageName, false);
    }

    /**
     * @param subscriber the container asking (the subscription is kept by the DS component)
     */
    public IBlob getBlobByLogicalName(String subscriber, String logicalName) throws DirectoryServiceException
    {
        return getBlobByLogicalName(logicalName);
    }

    public boolean isHandlerPath(String path)
    {
        try
        {
            return m_handlers.getHandler(path) != null;
        }
        catch (DirectoryServiceException e)
        {
            return false;
        }
    }

    private String logicalToStorageOrNull(String logicalName)
    {
        try
        {
            return m_nameSpace.storageFromLogical(logicalName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public synchronized HashMap getStorageToLogicalMap()
    {
        return m_nameSpace.getStorageToLogicalMap();
    }

    /**
     * @param logicalNames storage name to logical name, as a container knows them
     * @return the entries that changed: storage name to the current logical name (null when the
     *         element has none any more)
     */
    public synchronized HashMap getUpdatedLogicalNames(HashMap logicalNames) throws DirectoryServiceException
    {
        HashMap corrections = new HashMap();
        Iterator entries = logicalNames.keySet().iterator();
        while (entries.hasNext())
        {
            String storageName = (String)entries.next();
            String current = storageToLogical(storageName);
            Object known = logicalNames.get(storageName);
            if (current == null ? known != null : !current.equals(known))
            {
                corrections.put(storageName, current);
            }
        }
        return corrections;
    }

    //--------------------------------------------------------------------------------------------
    // cache reconciliation (the containers)
    //--------------------------------------------------------------------------------------------

    /**
     * The element carrying the backup version of the directory service, last in the lists the
     * containers reconcile their caches with.
     */
    private IDirElement createVersionInfo()
    {
        Element info = new Element(VERSION_INFO_ELEMENT, "ds_version_info", RELEASE_VERSION);
        try
        {
            info.getAttributes().setLongAttribute(BACKUP_VERSION_ATTRIBUTE, new Long(m_backupTimestamp));
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString(), e);
        }
        info.setReadOnly(true);
        return info;
    }

    /**
     * @param identities   the elements a container holds
     * @param deletedConfs filled with the names of those that no longer exist
     * @return the elements that changed (deleted ones as deleted elements), then the version
     *         information
     */
    public synchronized IDirElement[] getUpdatedList(IElementIdentity[] identities, HashMap deletedConfs,
                                                     long callerBackupVersion) throws DirectoryServiceException
    {
        checkOpen();
        ArrayList result = new ArrayList();
        boolean sameBackup = callerBackupVersion == m_backupTimestamp;
        for (int i = 0; identities != null && i < identities.length; i++)
        {
            IDirElement element = getElementAsIs(identities[i].getName(), false);
            if (element == null)
            {
                result.add(Element.createDeletedElement(identities[i]));
                if (deletedConfs != null)
                {
                    deletedConfs.put(identities[i].getName(), identities[i]);
                }
            }
            else if (!sameBackup || !((ElementIdentity)element.getIdentity()).equalVersion(identities[i]))
            {
                result.add(element);
            }
        }
        result.add(createVersionInfo());
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    /**
     * @return the elements of the folder the container does not hold yet
     */
    public synchronized IDirElement[] getNewElements(String dirName, IElementIdentity[] identities)
        throws DirectoryServiceException
    {
        checkOpen();
        HashSet known = new HashSet();
        for (int i = 0; identities != null && i < identities.length; i++)
        {
            known.add(identities[i].getName());
        }
        ArrayList result = new ArrayList();
        if (directoryExists(dirName))
        {
            IDirElement[] elements = getAllElementsInternal(dirName, false);
            for (int i = 0; i < elements.length; i++)
            {
                if (!known.contains(elements[i].getIdentity().getName()))
                {
                    result.add(elements[i]);
                }
            }
        }
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    /**
     * @return the changed elements (null without identities) and the new elements of the folders
     *         (null without folders or when there are none)
     */
    public synchronized IDirElement[][] getCacheElements(long callerBackupVersion, IElementIdentity[] identities,
                                                         HashMap deletedConfs, String[] dirNames)
        throws DirectoryServiceException
    {
        IDirElement[] updated = null;
        if (identities != null)
        {
            updated = getUpdatedList(identities, deletedConfs, callerBackupVersion);
        }
        IDirElement[] added = null;
        if (dirNames != null)
        {
            ArrayList newElements = new ArrayList();
            for (int i = 0; i < dirNames.length; i++)
            {
                Collections.addAll(newElements, getNewElements(dirNames[i], identities));
            }
            // none: null, which ends the container's new-element pass (an empty array asks it to
            // ask again)
            added = newElements.isEmpty() ? null : (IDirElement[])newElements.toArray(new IDirElement[newElements.size()]);
        }
        return new IDirElement[][] { updated, added };
    }

    //--------------------------------------------------------------------------------------------
    // backup
    //--------------------------------------------------------------------------------------------

    /**
     * Copies the storage to a folder laid out as a host directory (its domain folder holds the
     * copy), so that a directory service can be opened on it. The copy keeps the current backup
     * version and the running directory service takes a new one, so that containers reconcile
     * their caches fully with a directory service restored from the copy. Only the pse storage
     * can be copied.
     *
     * @param overwrite an existing backup folder is replaced
     */
    public synchronized void startBackup(String dsLocation, boolean overwrite) throws DirectoryServiceException
    {
        checkOpen();
        if (!m_isPSE)
        {
            throw new DirectoryServiceException("The file system storage of domain " + m_domain + " can't be backed up.");
        }
        if (m_backupStatus.isInProgress())
        {
            throw new BackupAlreadyInProgress("A backup of the directory service is in progress.");
        }
        if (dsLocation == null || dsLocation.length() == 0)
        {
            throw new InvalidBackupPath("The backup location is missing.");
        }
        File target = new File(dsLocation);
        if (target.exists() && !overwrite)
        {
            throw new BackupPathExists("The backup location " + dsLocation + " exists.");
        }
        if (target.exists())
        {
            deleteTree(target);
        }
        File domainCopy = new File(target, m_domain);
        if (!domainCopy.mkdirs())
        {
            throw new InvalidBackupPath("Could not create the backup location " + dsLocation);
        }
        m_backupStatus.startBackup(target.getAbsolutePath());
        try
        {
            m_storage.backup(new File(domainCopy, DATA_DIR_NAME).getAbsolutePath());
            m_backupStatus.finishBackup();
        }
        catch (RuntimeException e)
        {
            m_backupStatus.failBackup();
            throw new DirectoryServiceException("The backup to " + dsLocation + " failed: " + e.toString(), e);
        }
        // the running directory service takes a new backup version
        WriteSet writeSet = beginWrite();
        try
        {
            Element info = (Element)getElementAsIs(DS_INFO_ELEMENT, false);
            Element after = (Element)info.createWritableClone();
            long newVersion = nextTimestamp();
            after.getAttributes().setLongAttribute(BACKUP_VERSION_ATTRIBUTE, new Long(newVersion));
            replaceStored(writeSet, info, after, false);
            m_backupTimestamp = newVersion;
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    private static void deleteTree(File file)
    {
        File[] kids = file.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++)
        {
            deleteTree(kids[i]);
        }
        file.delete();
    }

    public synchronized IBackupStatus getBackupStatus() throws DirectoryServiceException
    {
        return m_backupStatus;
    }

    //--------------------------------------------------------------------------------------------
    // configuration reloads, authentication domains, types
    //--------------------------------------------------------------------------------------------

    public synchronized void newTriggerValidator()
    {
        m_triggerValidator = new TriggerValidator(this);
    }

    public synchronized void newDSHandlers()
    {
        m_handlers = new DSHandlers(this);
        if (m_namingListener != null || !m_nameChangeHandlers.isEmpty())
        {
            m_handlers.subscribe(new NamingFanOut());
        }
    }

    /**
     * A domain descriptor changed: the authentication manager takes its connection parameters.
     */
    public void newAuthenticationDescriptor(IElement descriptor)
    {
        AuthenticationConfigManager manager = m_authManager;
        if (manager != null && descriptor != null)
        {
            manager.modifyDomainConnectionParameters(descriptor);
        }
    }

    public synchronized String[] getExternalDomainsDescriptors() throws DirectoryServiceException
    {
        return m_authManager.getExternalDomainsDescriptors();
    }

    public synchronized String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException
    {
        return m_authManager.getExternalDomainsDescriptors();
    }

    /**
     * @param domainName the descriptor of the domain (its folder under /authentication/domains, or
     *                   the descriptor element in it)
     */
    public Boolean reloadExternalAuthenticationDomain(String domainName) throws DirectoryServiceException
    {
        String domainID = domainName;
        if (domainID.endsWith("/" + AuthenticationConfigManager.DOMAIN_DESCRIPTOR))
        {
            domainID = domainID.substring(0, domainID.length() - AuthenticationConfigManager.DOMAIN_DESCRIPTOR.length() - 1);
        }
        return m_authManager.reloadExternalAuthenticationDomain(domainID);
    }

    public synchronized void setHierarchicalTypes(HashMap hierarchicalTypes) throws DirectoryServiceException
    {
        m_hierarchicalTypes = hierarchicalTypes == null ? new HashMap() : hierarchicalTypes;
    }

    /**
     * Version 5 stored the configurations of a type in one folder; version 6 gives each of them a
     * logical name. Links the elements of the folder that have no logical name under the logical
     * folder.
     */
    public synchronized void upgrade5to6(String dataDirectory, String confDirectory) throws DirectoryServiceException
    {
        checkOpen();
        IElementIdentity[] ids = listElements(dataDirectory);
        WriteSet writeSet = beginWrite();
        try
        {
            createFolderPath(confDirectory);
            for (int i = 0; i < ids.length; i++)
            {
                if (storageToLogical(ids[i].getName()) == null)
                {
                    String logical = validateName(confDirectory).createKidName(validateName(ids[i].getName()).getBaseName());
                    m_nameSpace.addSimpleEntry(logical, ids[i].getName());
                }
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    public synchronized IDirElement getDomainElement(Boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        return getElementAsIs(DOMAIN_ELEMENT, forUpdate != null && forUpdate.booleanValue());
    }

    public synchronized void setDomainElement(IDeltaDirElement delta) throws DirectoryServiceException
    {
        if (!delta.getIdentity().getName().equals(DOMAIN_ELEMENT))
        {
            throw new DirectoryServiceException(delta.getIdentity().getName() + " is not the domain element.");
        }
        setElement(delta, null);
    }

    //--------------------------------------------------------------------------------------------
    // subscribers of the collections (kept by the pse storage; the fs storage has no
    // collections, the subscribers of a directory service on it are kept while it runs)
    //--------------------------------------------------------------------------------------------

    private ArrayList m_subscribers = new ArrayList();

    public synchronized void addSubscriber(String subscriber)
    {
        if (!m_isPSE)
        {
            if (!m_subscribers.contains(subscriber))
            {
                m_subscribers.add(subscriber);
            }
            return;
        }
        try
        {
            String[] existing = m_storage.collectionToStringArray(SUBSCRIBERS_COLLECTION);
            for (int i = 0; i < existing.length; i++)
            {
                if (existing[i].equals(subscriber))
                {
                    return;
                }
            }
            m_storage.startTransaction();
            m_storage.addToCollection(SUBSCRIBERS_COLLECTION, subscriber);
            m_storage.commitTransaction();
        }
        catch (StorageException e)
        {
            rollbackQuietly();
            logMessage("Failed to keep the subscriber " + subscriber + ", trace follows...", e, 2);
        }
    }

    public synchronized void removeSubscribers(String[] subscribers)
    {
        if (!m_isPSE)
        {
            m_subscribers.removeAll(java.util.Arrays.asList(subscribers));
            return;
        }
        try
        {
            m_storage.startTransaction();
            m_storage.removeFromCollection(SUBSCRIBERS_COLLECTION, subscribers);
            m_storage.commitTransaction();
        }
        catch (StorageException e)
        {
            rollbackQuietly();
            logMessage("Failed to remove subscribers, trace follows...", e, 2);
        }
    }

    public synchronized String[] getCollectionSubscribers() throws DirectoryServiceException
    {
        if (!m_isPSE)
        {
            return (String[])m_subscribers.toArray(new String[m_subscribers.size()]);
        }
        try
        {
            return m_storage.collectionToStringArray(SUBSCRIBERS_COLLECTION);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not read the subscribers: " + e.getMessage(), e);
        }
    }

    private void rollbackQuietly()
    {
        try
        {
            m_storage.rollbackTransaction();
        }
        catch (StorageException e)
        {
        }
    }

    //--------------------------------------------------------------------------------------------
    // management permissions (/permissions/manage and /permissions/configure: per escaped path,
    // per principal an attribute set with VALUE "scope:permissions")
    //--------------------------------------------------------------------------------------------

    public synchronized boolean isPermissionsCheckingEnabled()
    {
        try
        {
            IDirElement domain = getElementAsIs(DOMAIN_ELEMENT, false);
            return domain != null && domain.getAttributes().getAttribute("AUTHENTICATION_DOMAIN") != null;
        }
        catch (DirectoryServiceException e)
        {
            return false;
        }
    }

    public String getPermissionsPath(String path)
    {
        return path;
    }

    private static String permissionsElement(String type)
    {
        return PERMISSIONS_DIR + "/" + (IManagementPermission.CONFIGURE_TYPE.equals(type) ? IManagementPermission.CONFIGURE_TYPE
                                                                                       : IManagementPermission.MANAGE_TYPE);
    }

    private static String escapePath(String path)
    {
        return path.replaceAll("/", "_0x2F_").replaceAll(" ", "_0x20_");
    }

    /**
     * Changes the permissions element of a type; the change runs on a writable copy.
     */
    private interface PermissionsChange
    {
        void apply(IAttributeSet paths) throws ConfigException;
    }

    private void changePermissions(String type, PermissionsChange change) throws DirectoryServiceException
    {
        String name = permissionsElement(type);
        WriteSet writeSet = beginWrite();
        try
        {
            Element stored = (Element)getElementAsIs(name, false);
            if (stored == null)
            {
                Element created = new Element(name, "MF_PERMISSIONS", RELEASE_VERSION);
                change.apply(created.getAttributes());
                createElementInternal(writeSet, created, false);
            }
            else
            {
                Element after = (Element)stored.createWritableClone();
                change.apply(after.getAttributes());
                replaceStored(writeSet, stored, after, true);
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    public synchronized void setManagementPermissions(final String[] elementPaths, String methodName,
                                                      final IManagementPermission[][] permissions, IComponentContext context)
        throws DirectoryServiceException
    {
        changePermissions(methodName, new PermissionsChange()
        {
            public void apply(IAttributeSet paths) throws ConfigException
            {
                for (int i = 0; i < elementPaths.length; i++)
                {
                    String key = escapePath(elementPaths[i]);
                    IAttributeSet principals = (IAttributeSet)paths.getAttribute(key);
                    if (principals == null)
                    {
                        principals = paths.createAttributeSet(key);
                    }
                    for (int j = 0; permissions[i] != null && j < permissions[i].length; j++)
                    {
                        IManagementPermission permission = permissions[i][j];
                        if (principals.getAttribute(permission.getPrincipal()) != null)
                        {
                            principals.deleteAttribute(permission.getPrincipal());
                        }
                        IAttributeSet entry = principals.createAttributeSet(permission.getPrincipal());
                        entry.setStringAttribute("VALUE", permission.getScope() + ":" + permission.getPermissions());
                        entry.setIntegerAttribute("PRINCIPAL_TYPE", new Integer(permission.getPrincipalType()));
                    }
                }
            }
        });
    }

    public synchronized void removeManagementPermissions(final String[] elementPaths, String methodName,
                                                         final String[][] principals, IComponentContext context,
                                                         boolean check) throws DirectoryServiceException
    {
        changePermissions(methodName, new PermissionsChange()
        {
            public void apply(IAttributeSet paths) throws ConfigException
            {
                for (int i = 0; i < elementPaths.length; i++)
                {
                    IAttributeSet set = (IAttributeSet)paths.getAttribute(escapePath(elementPaths[i]));
                    for (int j = 0; set != null && principals[i] != null && j < principals[i].length; j++)
                    {
                        if (set.getAttribute(principals[i][j]) != null)
                        {
                            set.deleteAttribute(principals[i][j]);
                        }
                    }
                    if (set != null && set.getAttributes().isEmpty())
                    {
                        paths.deleteAttribute(escapePath(elementPaths[i]));
                    }
                }
            }
        });
    }

    public synchronized void removeManagementPermissions(final String[] elementPaths, String methodName,
                                                         IComponentContext context, boolean check)
        throws DirectoryServiceException
    {
        changePermissions(methodName, new PermissionsChange()
        {
            public void apply(IAttributeSet paths) throws ConfigException
            {
                for (int i = 0; i < elementPaths.length; i++)
                {
                    if (paths.getAttribute(escapePath(elementPaths[i])) != null)
                    {
                        paths.deleteAttribute(escapePath(elementPaths[i]));
                    }
                }
            }
        });
    }

    public synchronized IManagementPermission[][] getManagementPermissions(String[] elementPaths, String methodName,
                                                                           IComponentContext context, boolean check)
        throws DirectoryServiceException
    {
        IDirElement stored = getElementAsIs(permissionsElement(methodName), false);
        IManagementPermission[][] result = new IManagementPermission[elementPaths.length][];
        for (int i = 0; i < elementPaths.length; i++)
        {
            IAttributeSet set = stored == null ? null : (IAttributeSet)stored.getAttributes().getAttribute(escapePath(elementPaths[i]));
            ArrayList list = new ArrayList();
            if (set != null)
            {
                Iterator names = set.getAttributes().keySet().iterator();
                while (names.hasNext())
                {
                    String principal = (String)names.next();
                    IAttributeSet entry = (IAttributeSet)set.getAttribute(principal);
                    String value = (String)entry.getAttribute("VALUE");
                    Integer type = (Integer)entry.getAttribute("PRINCIPAL_TYPE");
                    int separator = value == null ? -1 : value.indexOf(':');
                    int scope = separator < 0 ? 0 : Integer.parseInt(value.substring(0, separator));
                    int permissions = separator < 0 ? 0 : Integer.parseInt(value.substring(separator + 1));
                    list.add(new com.bradetec.mf.common.security.impl.ManagementPermission(principal,
                        type == null ? IManagementPermission.UNKNOWN_PRINCIPAL_TYPE : type.shortValue(), scope, permissions));
                }
            }
            result[i] = (IManagementPermission[])list.toArray(new IManagementPermission[list.size()]);
        }
        return result;
    }

    public synchronized void removeAllManagementPermissions() throws DirectoryServiceException
    {
        String[] types = { IManagementPermission.MANAGE_TYPE, IManagementPermission.CONFIGURE_TYPE };
        for (int i = 0; i < types.length; i++)
        {
            if (getElementAsIs(permissionsElement(types[i]), false) != null)
            {
                changePermissions(types[i], new PermissionsChange()
                {
                    public void apply(IAttributeSet paths) throws ConfigException
                    {
                        Object[] keys = paths.getAttributes().keySet().toArray();
                        for (int j = 0; j < keys.length; j++)
                        {
                            paths.deleteAttribute((String)keys[j]);
                        }
                    }
                });
            }
        }
    }

    /**
     * The default permissions: none (everything allowed to the principals of the domain until
     * permissions are set).
     */
    public synchronized void setDefaultManagementPermissions() throws DirectoryServiceException
    {
        removeAllManagementPermissions();
    }
    //--------------------------------------------------------------------------------------------
    // file system interface: logical names
    //--------------------------------------------------------------------------------------------

    public String logicalToStorage(String logicalPath) throws DirectoryServiceException
    {
        synchronized (this)
        {
            return m_nameSpace.storageFromLogical(logicalPath);
        }
    }

    /**
     * @return the logical name of a stored element, or null if it has none
     */
    public String storageToLogical(String storagePath) throws DirectoryServiceException
    {
        synchronized (this)
        {
            try
            {
                return m_nameSpace.logicalFromStorage(storagePath);
            }
            catch (DirectoryServiceException e)
            {
                return null;
            }
        }
    }

    /**
     * A copy of a change under its logical name, its references given logical names too.
     */
    private IBasicElement translateToLogical(IBasicElement change, String logical)
    {
        ElementIdentity id = ((ElementIdentity)change.getIdentity()).createClone();
        id.setName(logical);
        if (change instanceof IDeltaElement)
        {
            // a copy: the storage delta goes on to the containers' caches as it is
            DeltaElement delta = new DeltaElement(id, toDeltaElement((IDeltaElement)change).createClone().getDeltaAttributes());
            delta.replaceReferences(false, m_nameSpace.createNameReplacer(false));
            return delta;
        }
        if (change.isDeleted())
        {
            return Element.createDeletedElement(id);
        }
        Element element = (Element)((IDirElement)change).createWritableClone();
        element.setNewIdentity(id);
        element.replaceReferences(false, m_nameSpace.createNameReplacer(false));
        element.setReadOnly(((IDirElement)change).isReadOnly());
        return element;
    }

    private IDirElement toLogical(IDirElement element, String logical)
    {
        return element == null ? null : (IDirElement)translateToLogical(element, logical);
    }

    public IBasicElement[] translateElementsToLogical(IBasicElement[] elements)
    {
        ArrayList result = new ArrayList();
        for (int i = 0; i < elements.length; i++)
        {
            try
            {
                String logical = storageToLogical(elements[i].getIdentity().getName());
                if (logical != null)
                {
                    result.add(translateToLogical(elements[i], logical));
                }
            }
            catch (DirectoryServiceException e)
            {
            }
        }
        return (IBasicElement[])result.toArray(new IBasicElement[result.size()]);
    }

    /**
     * A whole element or a delta named by logical name, renamed to a storage name, its references
     * given storage names.
     */
    private IBasicElement toStorage(IBasicElement change, String storageName)
    {
        ElementIdentity id = ((ElementIdentity)change.getIdentity()).createClone();
        id.setName(storageName);
        if (change instanceof IDeltaElement)
        {
            DeltaElement delta = new DeltaElement(id, ((IDeltaElement)change).getDeltaAttributes());
            delta.replaceReferences(false, m_nameSpace.createNameReplacer(true));
            return delta;
        }
        Element element = (Element)((IDirElement)change).createWritableClone();
        element.setNewIdentity(id);
        element.replaceReferences(false, m_nameSpace.createNameReplacer(true));
        element.setReadOnly(true);
        return element;
    }

    /**
     * The token of the last element written names it by its logical name.
     */
    private static void relabelLastToken(WriteSet writeSet, String logical)
    {
        if (writeSet.m_tokenIds.isEmpty())
        {
            return;
        }
        ElementIdentity id = (ElementIdentity)writeSet.m_tokenIds.remove(writeSet.m_tokenIds.size() - 1);
        id.setName(logical);
        writeSet.m_tokenIds.add(id);
    }

    private static String canonical(String path) throws DirectoryServiceException
    {
        return validateName(path).getName();
    }

    private IDirElement getFSElementInternal(String path, boolean forUpdate) throws DirectoryServiceException
    {
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.getFSElement(handler, path, forUpdate);
        }
        String storageName = logicalToStorageOrNull(path);
        if (storageName == null)
        {
            return null;
        }
        return toLogical(getElementAsIs(storageName, forUpdate), canonical(path));
    }

    public synchronized IDirElement getFSElement(String path, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        return getFSElementInternal(path, forUpdate);
    }

    public synchronized IDirElement getFSElement(String path, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.getFSElement(handler, path, forUpdate, getSubclassingDelta);
        }
        return getFSElementInternal(path, forUpdate);
    }

    public synchronized IElementIdentity getFSIdentity(String path) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.getFSIdentity(handler, path);
        }
        IDirElement element = getFSElementInternal(path, false);
        return element == null ? null : element.getIdentity();
    }

    /**
     * The elements of a logical folder.
     */
    public synchronized IDirElement[] getFSElements(String folderPath, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            return m_handlers.getFSElements(handler, folderPath, forUpdate);
        }
        ArrayList result = new ArrayList();
        HashMap[] entries = listEntries(folderPath, false, true);
        for (int i = 0; i < entries.length; i++)
        {
            IElementIdentity id = (IElementIdentity)entries[i].get(ELEMENT_IDENTITY_ATT);
            if (id == null)
            {
                continue;
            }
            IDirElement element = getFSElementInternal(id.getName(), forUpdate);
            if (element != null)
            {
                result.add(element);
            }
        }
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    public IDirElement[] getFSElements(Query query, boolean forUpdate) throws DirectoryServiceException
    {
        return getFSElements(query, forUpdate, false);
    }

    public synchronized IDirElement[] getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException
    {
        checkOpen();
        return runQuery(query, forUpdate, true);
    }

    public synchronized QueryBatch getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta, QueryBatch batch)
        throws DirectoryServiceException
    {
        IDirElement[] results = getFSElements(query, forUpdate, getSubclassingDelta);
        QueryBatch next = new QueryBatch(null, batch);
        next.next(results);
        return next;
    }

    //--------------------------------------------------------------------------------------------
    // file system interface: listings and meta attributes
    //--------------------------------------------------------------------------------------------

    /**
     * The entries of a logical folder: folders (their meta attributes and _FOLDER_NAME, complex
     * configurations also _IS_COMPLEX) and elements (their meta attributes and _ELEMENT_IDENTITY).
     */
    private HashMap[] listEntries(String path, boolean folders, boolean elements) throws DirectoryServiceException
    {
        String folder = canonical(path);
        int type = folder.equals("/") ? 1 : m_nameSpace.getNameSpaceType(folder);
        ArrayList result = new ArrayList();
        if (type == 1)
        {
            String[] names = m_nameSpace.list(folder);
            for (int i = 0; i < names.length; i++)
            {
                String child = validateName(folder).createKidName(names[i]);
                int childType = m_nameSpace.getNameSpaceType(child);
                if ((childType == 1 || childType == 2) && folders)
                {
                    result.add(getMetaAttributesInternal(child));
                }
                else if (childType == 3 && elements)
                {
                    HashMap entry = getMetaAttributesInternal(child);
                    if (entry != null)
                    {
                        result.add(entry);
                    }
                }
            }
        }
        else
        {
            // a complex configuration or a folder in one: its storage folder
            String dir = m_nameSpace.folderToDirectory(folder);
            if (dir == null || !m_storage.directoryExists(validateName(dir)))
            {
                throw new DirectoryServiceException(folder + " is not a folder.");
            }
            IIdentity[] ids;
            try
            {
                ids = m_storage.listAll(validateName(dir));
            }
            catch (StorageException e)
            {
                throw new DirectoryServiceException(e.getMessage(), e);
            }
            for (int i = 0; i < ids.length; i++)
            {
                String baseName = validateName(ids[i].getName()).getBaseName();
                if (ids[i] instanceof IDirIdentity && folders)
                {
                    HashMap entry = new HashMap();
                    entry.put(FOLDER_NAME_ATT, validateName(folder).createKidName(baseName));
                    result.add(entry);
                }
                else if (ids[i] instanceof IElementIdentity && elements)
                {
                    String logical = storageToLogical(ids[i].getName());
                    if (logical != null)
                    {
                        ElementIdentity id = ((ElementIdentity)ids[i]).createClone();
                        id.setName(logical);
                        HashMap entry = new HashMap();
                        entry.put(ELEMENT_IDENTITY_ATT, id);
                        result.add(entry);
                    }
                }
            }
        }
        return (HashMap[])result.toArray(new HashMap[result.size()]);
    }

    /**
     * The name as the view spells it.
     */
    private String caseSensitive(String name)
    {
        try
        {
            return m_nameSpace.getCaseSensitiveName(name);
        }
        catch (Exception e)
        {
            return name;
        }
    }

    private HashMap getMetaAttributesInternal(String path) throws DirectoryServiceException
    {
        String name = canonical(path);
        if (name.equals("/"))
        {
            HashMap root = new HashMap();
            root.put(FOLDER_NAME_ATT, "/");
            return root;
        }
        int type = m_nameSpace.getNameSpaceType(name);
        HashMap attributes;
        switch (type)
        {
            case 1:
                attributes = new HashMap(m_nameSpace.getMetaAttributes(name));
                attributes.put(FOLDER_NAME_ATT, caseSensitive(name));
                return attributes;
            case 2:
                attributes = new HashMap(m_nameSpace.getMetaAttributes(name));
                attributes.put(FOLDER_NAME_ATT, name);
                attributes.put(IS_COMPLEX_ATT, Boolean.TRUE);
                return attributes;
            case 3:
                attributes = new HashMap(m_nameSpace.getMetaAttributes(name));
                String storageName = logicalToStorageOrNull(name);
                IDirElement element = storageName == null ? null : getElementAsIs(storageName, false);
                if (element == null)
                {
                    return attributes;
                }
                ElementIdentity id = ((ElementIdentity)element.getIdentity()).createClone();
                id.setName(name);
                attributes.put(ELEMENT_IDENTITY_ATT, id);
                return attributes;
            default:
                // in a complex configuration
                String elementStorage = logicalToStorageOrNull(name);
                if (elementStorage != null)
                {
                    IDirElement inComplex = getElementAsIs(elementStorage, false);
                    if (inComplex != null)
                    {
                        ElementIdentity inId = ((ElementIdentity)inComplex.getIdentity()).createClone();
                        inId.setName(name);
                        HashMap entry = new HashMap();
                        entry.put(ELEMENT_IDENTITY_ATT, inId);
                        return entry;
                    }
                }
                try
                {
                    String dir = m_nameSpace.folderToDirectory(name);
                    if (dir != null && m_storage.directoryExists(validateName(dir)))
                    {
                        HashMap entry = new HashMap();
                        entry.put(FOLDER_NAME_ATT, name);
                        return entry;
                    }
                }
                catch (DirectoryServiceException e)
                {
                }
                return null;
        }
    }
    public synchronized HashMap getMetaAttributes(String path) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.getMetaAttributes(handler, path);
        }
        return getMetaAttributesInternal(path);
    }

    public synchronized void setMetaAttributes(String path, HashMap metaAttributes) throws DirectoryServiceException
    {
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            m_handlers.setMetaAttributes(handler, path, metaAttributes);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            m_nameSpace.setMetaAttributes(canonical(path), metaAttributes);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized void defineFolderMetaAttributes(String[] attributeNames) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            for (int i = 0; i < attributeNames.length; i++)
            {
                m_nameSpace.defineFolderMetaAttribute(attributeNames[i]);
            }
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException
    {
        return m_nameSpace.getDefinedFolderMetaAttributes();
    }

    public synchronized void defineElementMetaAttributes(String[] attributeNames) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            for (int i = 0; i < attributeNames.length; i++)
            {
                m_nameSpace.defineElementMetaAttribute(attributeNames[i]);
            }
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized String[] getDefinedElementMetaAttributes() throws DirectoryServiceException
    {
        return m_nameSpace.getDefinedElementMetaAttributes();
    }

    public synchronized HashMap[] listFolders(String folderPath) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            return m_handlers.listFolders(handler, folderPath);
        }
        return listEntries(folderPath, true, false);
    }

    public synchronized HashMap[] listAllFolders() throws DirectoryServiceException
    {
        checkOpen();
        ArrayList result = new ArrayList();
        collectFolders("/", result);
        return (HashMap[])result.toArray(new HashMap[result.size()]);
    }

    private void collectFolders(String folder, ArrayList into) throws DirectoryServiceException
    {
        HashMap[] folders = listEntries(folder, true, false);
        for (int i = 0; i < folders.length; i++)
        {
            into.add(folders[i]);
            collectFolders((String)folders[i].get(FOLDER_NAME_ATT), into);
        }
    }

    public synchronized HashMap[] listFSAll(String folderPath) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            return m_handlers.listFSAll(handler, folderPath);
        }
        return listEntries(folderPath, true, true);
    }

    /**
     * @param getFolders the folders too
     * @param extension  only the elements whose names end with it (null: all)
     */
    public synchronized HashMap[] listFSAll(String folderPath, boolean getFolders, String extension) throws DirectoryServiceException
    {
        ArrayList list = listFSAll(folderPath, getFolders, true, extension);
        return (HashMap[])list.toArray(new HashMap[list.size()]);
    }

    public synchronized ArrayList<HashMap> listFSAll(String folderPath, boolean getFolders, boolean getElements, String extension)
        throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            return m_handlers.listFSAll(handler, folderPath, getFolders, getElements, extension);
        }
        HashMap[] entries = listEntries(folderPath, getFolders, getElements);
        ArrayList<HashMap> result = new ArrayList<HashMap>();
        for (int i = 0; i < entries.length; i++)
        {
            IElementIdentity id = (IElementIdentity)entries[i].get(ELEMENT_IDENTITY_ATT);
            if (id != null && extension != null && !id.getName().endsWith(extension))
            {
                continue;
            }
            result.add(entries[i]);
        }
        return result;
    }

    public synchronized ArrayList<HashMap> recursiveList(String path, boolean getFolders, boolean getElements, String pattern)
        throws DirectoryServiceException
    {
        ArrayList<HashMap> result = new ArrayList<HashMap>();
        ArrayList<HashMap> level = listFSAll(path, true, getElements, pattern);
        for (int i = 0; i < level.size(); i++)
        {
            HashMap entry = level.get(i);
            String folder = (String)entry.get(FOLDER_NAME_ATT);
            if (folder == null)
            {
                result.add(entry);
                continue;
            }
            if (getFolders)
            {
                result.add(entry);
            }
            result.addAll(recursiveList(folder, getFolders, getElements, pattern));
        }
        return result;
    }

    public synchronized HashMap[] listFSElements(String folderPath) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            return m_handlers.listFSElements(handler, folderPath);
        }
        return listEntries(folderPath, false, true);
    }

    //--------------------------------------------------------------------------------------------
    // file system interface: folders and names
    //--------------------------------------------------------------------------------------------

    public void createFolder(String folderPath) throws DirectoryServiceException
    {
        createFolder(folderPath, false);
    }

    /**
     * @param existingOk the missing parent folders are created and an existing folder is no error
     */
    public synchronized void createFolder(String folderPath, boolean existingOk) throws DirectoryServiceException
    {
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            m_handlers.createFolder(handler, folderPath, existingOk);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            if (existingOk)
            {
                createFolderPath(folderPath);
            }
            else
            {
                createFolderInternal(folderPath);
            }
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    private void createFolderInternal(String folderPath) throws DirectoryServiceException
    {
        String name = canonical(folderPath);
        if (name.equals("/") || m_nameSpace.getNameSpaceType(name) != 0)
        {
            throw new DirectoryServiceException(name + " already exists.");
        }
        m_nameSpace.createFolder(name);
    }

    private void createFolderPath(String folderPath) throws DirectoryServiceException
    {
        EntityName name = validateName(folderPath);
        if (name.isRoot())
        {
            return;
        }
        int type = m_nameSpace.getNameSpaceType(name.getName());
        if (type == 1)
        {
            return;
        }
        if (type != 0)
        {
            throw new DirectoryServiceException(name.getName() + " is not a folder.");
        }
        createFolderPath(name.getParent());
        m_nameSpace.createFolder(name.getName());
    }

    /**
     * Deletes an empty folder, or a complex configuration with all its elements.
     */
    public synchronized void deleteFolder(String folderPath) throws DirectoryServiceException
    {
        IDSHandler handler = m_handlers.getHandler(folderPath);
        if (handler != null)
        {
            m_handlers.deleteFolder(handler, folderPath);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            deleteFolderInternal(writeSet, canonical(folderPath));
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    private void deleteFolderInternal(WriteSet writeSet, String name) throws DirectoryServiceException
    {
        int type = m_nameSpace.getNameSpaceType(name);
        if (type == 1)
        {
            if (m_nameSpace.list(name).length > 0)
            {
                throw new DirectoryServiceException("Folder " + name + " is not empty.");
            }
            m_nameSpace.deleteFolder(name);
        }
        else if (type == 2)
        {
            String dir = m_nameSpace.folderToDirectory(name);
            deleteStorageTree(writeSet, dir);
            m_nameSpace.deleteFolder(name);
        }
        else
        {
            throw new DirectoryServiceException(name + " is not a folder.");
        }
    }

    private void deleteStorageTree(WriteSet writeSet, String dir) throws DirectoryServiceException
    {
        EntityName dirE = validateName(dir);
        if (!m_storage.directoryExists(dirE))
        {
            return;
        }
        try
        {
            IElementIdentity[] ids = m_storage.listElements(dirE);
            for (int i = 0; i < ids.length; i++)
            {
                deleteElementInternal(writeSet, ids[i].getName(), true, false);
            }
            IDirIdentity[] dirs = m_storage.listDirectories(dirE);
            for (int i = 0; i < dirs.length; i++)
            {
                deleteStorageTree(writeSet, dirs[i].getName());
            }
            m_storage.deleteDirectory(dirE);
        }
        catch (StorageException e)
        {
            throw new DirectoryServiceException("Could not delete " + dir + ": " + e.getMessage(), e);
        }
    }

    public synchronized void rename(String oldPath, String newPath) throws DirectoryServiceException
    {
        IDSHandler handler = m_handlers.getHandler(oldPath);
        if (handler != null)
        {
            m_handlers.rename(handler, oldPath, newPath);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            renameInternal(oldPath, newPath);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    private void renameInternal(String oldPath, String newPath) throws DirectoryServiceException
    {
        String oldName = canonical(oldPath);
        String newName = canonical(newPath);
        if (m_nameSpace.getNameSpaceType(oldName) == 0)
        {
            throw new DirectoryServiceException(oldName + " does not exist.");
        }
        if (!oldName.equalsIgnoreCase(newName) && m_nameSpace.getNameSpaceType(newName) != 0)
        {
            throw new DirectoryServiceException(newName + " already exists.");
        }
        m_nameSpace.rename(oldName, newName);
    }

    public synchronized void renameFolder(String oldFolderPath, String newFolderPath) throws DirectoryServiceException
    {
        int type = m_nameSpace.getNameSpaceType(canonical(oldFolderPath));
        if (type != 1 && type != 2 && m_handlers.getHandler(oldFolderPath) == null)
        {
            throw new DirectoryServiceException(oldFolderPath + " is not a folder.");
        }
        rename(oldFolderPath, newFolderPath);
    }

    public synchronized void renameFile(String oldFilePath, String newFilePath) throws DirectoryServiceException
    {
        if (m_nameSpace.getNameSpaceType(canonical(oldFilePath)) != 3 && m_handlers.getHandler(oldFilePath) == null)
        {
            throw new DirectoryServiceException(oldFilePath + " is not a file.");
        }
        rename(oldFilePath, newFilePath);
    }

    /**
     * Copies a file, or the files and folders of a folder, to a target: into the target folder
     * when it is one, else under the target name.
     */
    public synchronized void copyFiles(String sourcePath, String targetPath) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            copyFilesInternal(writeSet, canonical(sourcePath), canonical(targetPath));
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    private void copyFilesInternal(WriteSet writeSet, String source, String target) throws DirectoryServiceException
    {
        int sourceType = m_nameSpace.getNameSpaceType(source);
        int targetType = target.equals("/") ? 1 : m_nameSpace.getNameSpaceType(target);
        if (sourceType == 3)
        {
            String newName = targetType == 1 ? validateName(target).createKidName(validateName(source).getBaseName()) : target;
            cloneFSInternal(writeSet, getFSElementInternal(source, false), newName, false);
        }
        else if (sourceType == 1)
        {
            if (targetType == 0)
            {
                createFolderPath(target);
            }
            else if (targetType != 1)
            {
                throw new DirectoryServiceException(target + " is not a folder.");
            }
            HashMap[] entries = listEntries(source, true, true);
            for (int i = 0; i < entries.length; i++)
            {
                String folder = (String)entries[i].get(FOLDER_NAME_ATT);
                String child = folder != null ? folder : ((IElementIdentity)entries[i].get(ELEMENT_IDENTITY_ATT)).getName();
                String childTarget = validateName(target).createKidName(validateName(child).getBaseName());
                if (folder != null)
                {
                    copyFilesInternal(writeSet, child, childTarget);
                }
                else
                {
                    cloneFSInternal(writeSet, getFSElementInternal(child, false), childTarget, false);
                }
            }
        }
        else
        {
            throw new DirectoryServiceException(source + " can't be copied.");
        }
    }

    //--------------------------------------------------------------------------------------------
    // file system interface: elements
    //--------------------------------------------------------------------------------------------

    public synchronized INextVersionToken createFSElement(IDirElement element)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        String path = element.getIdentity().getName();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.createFSElement(handler, element);
        }
        WriteSet writeSet = beginWrite();
        try
        {
            createFSInternal(writeSet, element);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        return endWrite(writeSet);
    }

    /**
     * A folder or element of the view, or an element stored in a complex configuration.
     */
    private boolean logicalExists(String logical) throws DirectoryServiceException
    {
        if (m_nameSpace.getNameSpaceType(logical) != 0)
        {
            return true;
        }
        String storageName = logicalToStorageOrNull(logical);
        return storageName != null && getElementAsIs(storageName, false) != null;
    }

    private IDirElement createFSInternal(WriteSet writeSet, IDirElement element) throws DirectoryServiceException
    {
        m_fsInterfaceInUse = true;
        String logical = canonical(element.getIdentity().getName());
        if (logicalExists(logical))
        {
            throw new DirectoryServiceException(logical + " already exists.");
        }
        String storageName = m_nameSpace.createElement(logical, element.getIdentity().getType());
        IDirElement stored = createElementInternal(writeSet, (IDirElement)toStorage(element, storageName), false);
        relabelLastToken(writeSet, logical);
        return stored;
    }

    public synchronized INextVersionToken updateFSElement(IDeltaDirElement delta)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        String path = delta.getIdentity().getName();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.updateFSElement(handler, delta);
        }
        WriteSet writeSet = beginWrite();
        try
        {
            updateFSInternal(writeSet, delta);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        return endWrite(writeSet);
    }

    private IDirElement updateFSInternal(WriteSet writeSet, IDeltaElement delta) throws DirectoryServiceException
    {
        m_fsInterfaceInUse = true;
        String logical = canonical(delta.getIdentity().getName());
        String storageName = logicalToStorageOrNull(logical);
        if (storageName == null)
        {
            throw new VersionOutofSyncException(logical + " does not exist.");
        }
        int tokenIndex = writeSet.m_tokenIds.size();
        IDirElement stored = updateElementInternal(writeSet, (IDeltaElement)toStorage(delta, storageName), true);
        ((ElementIdentity)writeSet.m_tokenIds.get(tokenIndex)).setName(logical);
        return stored;
    }

    public synchronized IElementIdentity deleteFSElement(String path) throws DirectoryServiceException, VersionOutofSyncException
    {
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.deleteFSElement(handler, path);
        }
        WriteSet writeSet = beginWrite();
        IElementIdentity id;
        try
        {
            id = deleteFSInternal(writeSet, path);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
        return id;
    }

    private IElementIdentity deleteFSInternal(WriteSet writeSet, String path) throws DirectoryServiceException
    {
        String logical = canonical(path);
        String storageName = logicalToStorageOrNull(logical);
        int type = m_nameSpace.getNameSpaceType(logical);
        if (storageName == null || type == 1 || type == 2)
        {
            throw new DirectoryServiceException(logical + " is not an element.");
        }
        IElementIdentity deleted = deleteElementInternal(writeSet, storageName, true, false);
        if (type == 3)
        {
            m_nameSpace.deleteElement(logical);
        }
        else
        {
            m_nameSpace.deleteElement(logical, true);
        }
        if (deleted == null)
        {
            return null;
        }
        ElementIdentity id = ((ElementIdentity)deleted).createClone();
        id.setName(logical);
        return id;
    }

    public IDirElement cloneFSElement(String source, String target) throws DirectoryServiceException, VersionOutofSyncException
    {
        return cloneFSElement(source, target, false);
    }

    public IDirElement cloneFSElement(IBasicElement source, String target) throws DirectoryServiceException, VersionOutofSyncException
    {
        return cloneFSElement(source, target, false);
    }

    public synchronized IDirElement cloneFSElement(String source, String target, boolean createTemplate)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        IDirElement element = getFSElementInternal(source, false);
        if (element == null)
        {
            throw new DirectoryServiceException(source + " does not exist.");
        }
        return cloneFSElement(element, target, createTemplate);
    }

    public synchronized IDirElement cloneFSElement(IBasicElement source, String target, boolean createTemplate)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        IDirElement clone;
        try
        {
            clone = cloneFSInternal(writeSet, source, canonical(target), createTemplate);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
        return clone;
    }

    /**
     * @param source an element or a delta named by logical name
     */
    private IDirElement cloneFSInternal(WriteSet writeSet, IBasicElement source, String target, boolean createTemplate)
        throws DirectoryServiceException
    {
        String sourceStorage = logicalToStorageOrNull(source.getIdentity().getName());
        if (sourceStorage == null)
        {
            throw new DirectoryServiceException(source.getIdentity().getName() + " does not exist.");
        }
        if (logicalExists(target))
        {
            throw new DirectoryServiceException(target + " already exists.");
        }
        String targetStorage = m_nameSpace.createElement(target, source.getIdentity().getType());
        IDirElement stored = cloneInternal(writeSet, toStorage(source, sourceStorage), targetStorage, createTemplate);
        return toLogical(stored, target);
    }

    public IDirElement cloneFSBlob(String source, String target) throws DirectoryServiceException, VersionOutofSyncException
    {
        return cloneFSElement(source, target, false);
    }

    public synchronized IDirElement subclassFSElement(IBasicElement source, String path)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        WriteSet writeSet = beginWrite();
        IDirElement sub;
        try
        {
            String logical = canonical(path);
            String sourceStorage = logicalToStorageOrNull(source.getIdentity().getName());
            if (sourceStorage == null)
            {
                throw new DirectoryServiceException(source.getIdentity().getName() + " does not exist.");
            }
            if (logicalExists(logical))
            {
                throw new DirectoryServiceException(logical + " already exists.");
            }
            String targetStorage = m_nameSpace.createElement(logical, source.getIdentity().getType());
            sub = toLogical(subclassInternal(writeSet, toStorage(source, sourceStorage), targetStorage), logical);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
        return sub;
    }

    public synchronized void unSubclassFSElement(String path) throws DirectoryServiceException, VersionOutofSyncException
    {
        String storageName = logicalToStorage(path);
        unSubclassElement(storageName, null);
    }

    public synchronized IDirElement revertToTemplate(String path, AttributeName[] attributes) throws DirectoryServiceException
    {
        String storageName = logicalToStorage(path);
        WriteSet writeSet = beginWrite();
        IDirElement reverted;
        try
        {
            reverted = revertToTemplateInternal(writeSet, storageName, attributes);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
        return toLogical(reverted, canonical(path));
    }

    //--------------------------------------------------------------------------------------------
    // file system interface: blobs
    //--------------------------------------------------------------------------------------------

    public void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException, VersionOutofSyncException
    {
        attachFSBlob(element, readStream(blobStream));
    }

    public synchronized void attachFSBlob(IBasicElement element, byte[] data) throws DirectoryServiceException, VersionOutofSyncException
    {
        IDSHandler handler = m_handlers.getHandler(element.getIdentity().getName());
        if (handler != null)
        {
            m_handlers.attachFSBlob(handler, element, data);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            attachFSInternal(writeSet, element, data);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    /**
     * Stores the element (a new one, a delta, or an existing one left as it is), then its blob.
     *
     * @return the storage name
     */
    private String attachFSInternal(WriteSet writeSet, IBasicElement element, byte[] data) throws DirectoryServiceException
    {
        String logical = canonical(element.getIdentity().getName());
        String storageName;
        if (element instanceof IDeltaElement)
        {
            storageName = updateFSInternal(writeSet, (IDeltaElement)element).getIdentity().getName();
        }
        else if (element.getIdentity().getCreationTimestamp() == 0)
        {
            storageName = createFSInternal(writeSet, (IDirElement)element).getIdentity().getName();
        }
        else
        {
            storageName = logicalToStorageOrNull(logical);
            if (storageName == null)
            {
                throw new DirectoryServiceException(logical + " does not exist.");
            }
        }
        if (data != null)
        {
            writeBlobInternal(storageName, data);
        }
        return storageName;
    }

    public synchronized void appendFSBlob(IBasicElement element, byte[] blob, int offset, boolean last)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        IDSHandler handler = m_handlers.getHandler(element.getIdentity().getName());
        if (handler != null)
        {
            m_handlers.appendFSBlob(handler, element, blob, offset, last);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            String storageName = offset == 0 ? attachFSInternal(writeSet, element, new byte[0])
                                             : logicalToStorage(element.getIdentity().getName());
            appendBlobInternal(storageName, blob, offset);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized void detachFSBlob(IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException
    {
        IDSHandler handler = m_handlers.getHandler(delta.getIdentity().getName());
        if (handler != null)
        {
            m_handlers.detachFSBlob(handler, delta);
            return;
        }
        WriteSet writeSet = beginWrite();
        try
        {
            IDirElement stored = updateFSInternal(writeSet, delta);
            deleteBlobInternal(stored.getIdentity().getName());
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized IBlob getFSBlob(String path, boolean forUpdate) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.getFSBlob(handler, path, forUpdate);
        }
        String storageName = logicalToStorageOrNull(path);
        if (storageName == null)
        {
            return null;
        }
        IDirElement element = getElementAsIs(storageName, forUpdate);
        if (element == null)
        {
            return null;
        }
        Blob blob = new Blob(toLogical(element, canonical(path)), readBlobChunk(storageName, 0), this);
        blob.setLogical(true);
        return blob;
    }

    public synchronized IBlob getFSBlob(String path, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        checkOpen();
        IDSHandler handler = m_handlers.getHandler(path);
        if (handler != null)
        {
            return m_handlers.getFSBlob(handler, path, forUpdate, offset);
        }
        String storageName = logicalToStorageOrNull(path);
        if (storageName == null)
        {
            return null;
        }
        IDirElement element = getElementAsIs(storageName, true);
        if (element == null)
        {
            return null;
        }
        IBlob blob = chunkBlob(toLogical(element, canonical(path)), readBlobChunk(storageName, offset), offset, storageName, forUpdate);
        blob.setLogical(true);
        return blob;
    }

    /**
     * The blobs of several files as one zip archive (entries named by the logical paths without
     * their leading '/').
     */
    public synchronized IBlob getFiles(String[] paths) throws DirectoryServiceException
    {
        checkOpen();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
            for (int i = 0; i < paths.length; i++)
            {
                String storageName = logicalToStorageOrNull(paths[i]);
                if (storageName == null || getElementAsIs(storageName, false) == null)
                {
                    continue;
                }
                zip.putNextEntry(new java.util.zip.ZipEntry(canonical(paths[i]).substring(1)));
                byte[] data = readWholeBlob(storageName);
                zip.write(data, 0, data.length);
                zip.closeEntry();
            }
            zip.close();
        }
        catch (IOException e)
        {
            throw new DirectoryServiceException("Could not pack the files: " + e.toString(), e);
        }
        Element element = new Element("/_MFVirtual/files", "MF_FILES", RELEASE_VERSION);
        element.setReadOnly(true);
        Blob blob = new Blob(element, bytes.toByteArray());
        blob.setLogical(true);
        return blob;
    }

    public synchronized IBlob getFiles(String path, boolean recursive, String filter) throws DirectoryServiceException
    {
        ArrayList<HashMap> entries = recursive ? recursiveList(path, false, true, filter) : listFSAll(path, false, true, filter);
        ArrayList names = new ArrayList();
        for (int i = 0; i < entries.size(); i++)
        {
            IElementIdentity id = (IElementIdentity)entries.get(i).get(ELEMENT_IDENTITY_ATT);
            if (id != null)
            {
                names.add(id.getName());
            }
        }
        return getFiles((String[])names.toArray(new String[names.size()]));
    }
    //--------------------------------------------------------------------------------------------
    // back references, storage hints
    //--------------------------------------------------------------------------------------------

    public synchronized void setBackReferenceTypes(String[] types) throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            m_backRefMgr.setBackReferenceTypes(types);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized String[] getBackReferenceTypes() throws DirectoryServiceException
    {
        return m_backRefMgr.getBackReferenceTypes();
    }

    public synchronized void resetBackReferences() throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            m_backRefMgr.resetBackReferences();
            m_backRefMgr.deleteBackRefDir();
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    public synchronized void rebuildBackReferences() throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            m_backRefMgr.deleteBackRefDir();
            m_backRefMgr.scanDSandPopulateBackRefTree();
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    /**
     * @return the attributes that refer to the element, named by logical name where they have one
     */
    public synchronized AttributeName[] getReferences(String path) throws DirectoryServiceException
    {
        checkOpen();
        String storageName = logicalToStorage(path);
        AttributeName[] references = m_backRefMgr.getReferences(storageName);
        for (int i = 0; i < references.length; i++)
        {
            String logical = storageToLogical(references[i].getElementName());
            if (logical != null)
            {
                references[i].setElementName(logical);
            }
        }
        return references;
    }

    /**
     * Gives the references that could not be resolved when they were stored (kept as
     * "/NO_STORAGE:logical name") the storage names their logical names have now.
     *
     * @param exclusions logical or storage paths of elements left as they are
     */
    public synchronized void repairReferences(String[] exclusions) throws DirectoryServiceException
    {
        HashSet excluded = new HashSet();
        for (int i = 0; exclusions != null && i < exclusions.length; i++)
        {
            excluded.add(exclusions[i]);
            String storageName = logicalToStorageOrNull(exclusions[i]);
            if (storageName != null)
            {
                excluded.add(storageName);
            }
        }
        WriteSet writeSet = beginWrite();
        try
        {
            repairReferences("/", excluded, writeSet);
        }
        catch (DirectoryServiceException e)
        {
            failWrite(writeSet);
            throw e;
        }
        endWrite(writeSet);
    }

    private void repairReferences(String dir, HashSet excluded, WriteSet writeSet) throws DirectoryServiceException
    {
        IDirElement[] elements = getAllElementsInternal(dir, false);
        for (int i = 0; i < elements.length; i++)
        {
            if (!excluded.contains(elements[i].getIdentity().getName()))
            {
                repairReferences(elements[i], writeSet);
            }
        }
        IDirIdentity[] dirs = listDirectoriesInternal(dir);
        for (int i = 0; i < dirs.length; i++)
        {
            if (!dirs[i].getName().equals(SYSTEM_DIR))
            {
                repairReferences(dirs[i].getName(), excluded, writeSet);
            }
        }
    }

    private void repairReferences(IDirElement element, WriteSet writeSet) throws DirectoryServiceException
    {
        HashMap references = new HashMap();
        BackReferenceMgr.findReferences(element, references);
        boolean unresolved = false;
        for (Iterator targets = references.values().iterator(); targets.hasNext(); )
        {
            unresolved |= ((String)targets.next()).startsWith("/NO_STORAGE:");
        }
        if (!unresolved)
        {
            return;
        }
        Element after = (Element)element.createWritableClone();
        after.replaceReferences(false, new com.bradetec.mf.common.config.impl.IReplaceRef()
        {
            public com.bradetec.mf.common.config.Reference replace(com.bradetec.mf.common.config.Reference ref)
            {
                String target = ref.getElementName();
                if (target.startsWith("/NO_STORAGE:"))
                {
                    String storageName = logicalToStorageOrNull(target.substring("/NO_STORAGE:".length()));
                    if (storageName != null)
                    {
                        return new com.bradetec.mf.common.config.Reference(storageName);
                    }
                }
                return ref;
            }

            public String replace(String path)
            {
                return path;
            }
        });
        replaceStored(writeSet, element, after, true);
    }

    public void setStorageHint(String type, String directory) throws DirectoryServiceException
    {
        setHint(type, null, directory, false);
    }

    public void setStorageHint(String type, String postfix, String directory) throws DirectoryServiceException
    {
        setHint(type, postfix, directory, false);
    }

    public void setComplexStorageHint(String type, String directory) throws DirectoryServiceException
    {
        setHint(type, null, directory, true);
    }

    /**
     * Elements of the type (and file name postfix) created by logical name are stored in the
     * directory; a complex type gets a directory of its own in it for each element.
     */
    private synchronized void setHint(final String type, final String postfix, final String directory, final boolean complex)
        throws DirectoryServiceException
    {
        WriteSet writeSet = beginWrite();
        try
        {
            createDirectoryPath(validateName(directory));
            Element stored = (Element)getElementAsIs(HINTS_ELEMENT, false);
            if (stored == null)
            {
                // deleted with /_MFSchema by a seeder
                stored = (Element)createElementInternal(writeSet, new Element(HINTS_ELEMENT, HINTS_TYPE, RELEASE_VERSION), false);
            }
            Element after = (Element)stored.createWritableClone();
            IAttributeSet hints = (IAttributeSet)after.getAttributes().getAttribute(HINTS_ATTRIBUTE);
            if (hints == null)
            {
                hints = after.getAttributes().createAttributeSet(HINTS_ATTRIBUTE);
            }
            String hintID = LogicalNameSpace.createHintID(type, postfix);
            if (hints.getAttribute(hintID) != null)
            {
                hints.deleteAttribute(hintID);
            }
            IAttributeSet hint = hints.createAttributeSet(hintID);
            hint.setStringAttribute(LogicalNameSpace.HINT_DIRECTORY_ATT, validateName(directory).getName());
            hint.setBooleanAttribute(LogicalNameSpace.HINT_COMPLEX_ATT, Boolean.valueOf(complex));
            replaceStored(writeSet, stored, after, false);
            m_nameSpace.resetStorageHints((IAttributeSet)getElementAsIs(HINTS_ELEMENT, false).getAttributes().getAttribute(HINTS_ATTRIBUTE));
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        endWrite(writeSet);
    }

    //--------------------------------------------------------------------------------------------
    // transactions (logical names)
    //--------------------------------------------------------------------------------------------

    public IDSTransaction createTransaction()
    {
        return new DSTransaction();
    }

    public INextVersionToken executeTransaction(IDSTransaction transaction)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        return executeTransaction(transaction, null);
    }

    /**
     * Runs the actions of a transaction, in order, as one change.
     */
    public synchronized INextVersionToken executeTransaction(IDSTransaction transaction, IComponentContext context)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        ArrayList actions = ((DSTransaction)transaction).getActions();
        WriteSet writeSet = beginWrite();
        try
        {
            for (int i = 0; i < actions.size(); i++)
            {
                runAction(writeSet, actions.get(i));
            }
            // a reference to an element the transaction creates after its referrer resolves now
            HashSet written = new HashSet();
            for (int i = 0; i < writeSet.m_changes.size(); i++)
            {
                written.add(((IBasicElement)writeSet.m_changes.get(i)).getIdentity().getName());
            }
            for (Iterator names = written.iterator(); names.hasNext(); )
            {
                IDirElement element = getElementAsIs((String)names.next(), false);
                if (element != null)
                {
                    repairReferences(element, writeSet);
                }
            }
        }
        catch (Exception e)
        {
            failWrite(writeSet);
            throw toDSException(e);
        }
        return endWrite(writeSet);
    }

    private void runAction(WriteSet writeSet, Object action) throws DirectoryServiceException
    {
        if (action instanceof DSTransaction.CreateElement)
        {
            DSTransaction.CreateElement create = (DSTransaction.CreateElement)action;
            create.m_newStorageName = createFSInternal(writeSet, create.m_element).getIdentity().getName();
        }
        else if (action instanceof DSTransaction.CreateElements)
        {
            DSTransaction.CreateElements create = (DSTransaction.CreateElements)action;
            create.m_newStorageNames = new String[create.m_elements.length];
            for (int i = 0; i < create.m_elements.length; i++)
            {
                create.m_newStorageNames[i] = createFSInternal(writeSet, create.m_elements[i]).getIdentity().getName();
            }
        }
        else if (action instanceof DSTransaction.UpdateElement)
        {
            DSTransaction.UpdateElement update = (DSTransaction.UpdateElement)action;
            if (update.m_doNotUpdateIfEmpty && isEmptyDelta(update.m_element))
            {
                return;
            }
            updateFSInternal(writeSet, update.m_element);
        }
        else if (action instanceof DSTransaction.DeleteElement)
        {
            deleteFSInternal(writeSet, ((DSTransaction.DeleteElement)action).m_elementName);
        }
        else if (action instanceof DSTransaction.CreateFolder)
        {
            DSTransaction.CreateFolder create = (DSTransaction.CreateFolder)action;
            if (create.m_existingOk)
            {
                createFolderPath(create.m_folderName);
            }
            else
            {
                createFolderInternal(create.m_folderName);
            }
        }
        else if (action instanceof DSTransaction.DeleteFolder)
        {
            deleteFolderInternal(writeSet, canonical(((DSTransaction.DeleteFolder)action).m_folderName));
        }
        else if (action instanceof DSTransaction.Rename)
        {
            DSTransaction.Rename rename = (DSTransaction.Rename)action;
            renameInternal(rename.m_oldName, rename.m_newName);
        }
        else if (action instanceof DSTransaction.SetAttributes)
        {
            DSTransaction.SetAttributes set = (DSTransaction.SetAttributes)action;
            m_nameSpace.setMetaAttributes(canonical(set.m_name), set.m_attributes);
        }
        else if (action instanceof DSTransaction.SubclassElement)
        {
            DSTransaction.SubclassElement subclass = (DSTransaction.SubclassElement)action;
            String logical = canonical(subclass.m_newElementPath);
            String sourceStorage = logicalToStorage(subclass.m_delta.getIdentity().getName());
            String targetStorage = m_nameSpace.createElement(logical, subclass.m_delta.getIdentity().getType());
            subclass.m_newStorageName = subclassInternal(writeSet, toStorage(subclass.m_delta, sourceStorage), targetStorage)
                .getIdentity().getName();
        }
        else if (action instanceof DSTransaction.CloneElement0)
        {
            DSTransaction.CloneElement0 clone = (DSTransaction.CloneElement0)action;
            IDirElement copy = cloneFSInternal(writeSet, clone.m_delta, canonical(clone.m_newElementPath), clone.m_createTemplate);
            clone.m_newStorageName = logicalToStorage(copy.getIdentity().getName());
        }
        else if (action instanceof DSTransaction.CloneElement1)
        {
            DSTransaction.CloneElement1 clone = (DSTransaction.CloneElement1)action;
            IDirElement source = getFSElementInternal(clone.m_sourcePath, false);
            if (source == null)
            {
                throw new DirectoryServiceException(clone.m_sourcePath + " does not exist.");
            }
            IDirElement copy = cloneFSInternal(writeSet, source, canonical(clone.m_newElementPath), clone.m_createTemplate);
            clone.m_newStorageName = logicalToStorage(copy.getIdentity().getName());
        }
        else if (action instanceof DSTransaction.AttachBlob)
        {
            DSTransaction.AttachBlob attach = (DSTransaction.AttachBlob)action;
            byte[] data = attach.m_stream != null ? readStream(attach.m_stream) : attach.m_blob;
            attach.m_newStorageName = attachFSInternal(writeSet, attach.m_element, data == null ? new byte[0] : data);
        }
        else if (action instanceof DSTransaction.AppendBlob)
        {
            DSTransaction.AppendBlob append = (DSTransaction.AppendBlob)action;
            String storageName = append.m_src == 0 ? attachFSInternal(writeSet, append.m_element, new byte[0])
                                                   : logicalToStorage(append.m_element.getIdentity().getName());
            appendBlobInternal(storageName, append.m_blob, append.m_src);
            append.m_newStorageName = storageName;
        }
        else if (action instanceof DSTransaction.DetachBlob)
        {
            IDirElement stored = updateFSInternal(writeSet, ((DSTransaction.DetachBlob)action).m_delta);
            deleteBlobInternal(stored.getIdentity().getName());
        }
        else
        {
            throw new DirectoryServiceException("Unknown transaction action " + action.getClass().getName());
        }
    }

    /**
     * A delta that changes nothing.
     */
    private static boolean isEmptyDelta(IDeltaElement delta)
    {
        Object attributes = delta.getDeltaAttributes();
        if (attributes instanceof com.bradetec.mf.common.config.IDeltaAttributeSet)
        {
            com.bradetec.mf.common.config.IDeltaAttributeSet set = (com.bradetec.mf.common.config.IDeltaAttributeSet)attributes;
            return set.getNewAttributesNames().length == 0 && set.getModifiedAttributesNames().length == 0
                   && set.getDeletedAttributesNames().length == 0;
        }
        return attributes == null;
    }
}
