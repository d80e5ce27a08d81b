/*
 * Keeps a logical name view over the online directory: an IView tree of folders and links whose
 * links point at storage names, plus a reverse storage-to-logical index kept in step with every
 * create, delete and rename. Either init overload must run before any other call; the
 * directory-service form loads the view and storage hints through reset. Each mutation marks the
 * view dirty, queues naming notifications that reach the single listener only on doNotify, and may
 * add an audit record. storeUpdates writes the view back and clears the audit list. Storage hints
 * choose the directory for new elements by type and extension, and complex types link a whole
 * folder to storage.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.ElementCreateNotification;
import com.bradetec.mf.common.config.impl.ElementDeleteNotification;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.FolderCreateNotification;
import com.bradetec.mf.common.config.impl.FolderDeleteNotification;
import com.bradetec.mf.common.config.impl.MetaAttributesChangeNotification;
import com.bradetec.mf.common.config.impl.RenameNotification;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementInPathException;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.ILogicalNameSpace;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// class to provide logical name view to online directory

public final class LogicalNameSpace implements ILogicalNameSpace
{
    // names of the attributes in a storage hint
    public static final String HINT_DIRECTORY_ATT = "HINT_DIRECTORY";
    /**
     * Boolean attribute of a hint; when true, elements of that type get a complex link, where
     * their logical parent folder is linked to a storage directory.
     */
    public static final String HINT_COMPLEX_ATT = "HINT_COMPLEX";

    /**
     * Thrown by logicalFromStorage and storageFromLogical once setNotConsistent has flagged the
     * namespace; only init(IView) or reset clears the flag.
     */
    private static final String INCONSISTENT_ERROR_MESSAGE = "The view was updated by an old (admin. API) client and is now inconsistent.";

    /////////////////////////////////////////////////////////////////////////////
    //////////////                                         //////////////////////
    //////////////                    members              //////////////////////
    //////////////                                         //////////////////////
    /////////////////////////////////////////////////////////////////////////////
    private IView                   m_view;
    /**
     * Null for a namespace set up with init(IView) alone; storeUpdates then does nothing and
     * setNotConsistent is ignored.
     */
    IDirectoryAdminService          m_ds;
    /**
     * Reverse index from storage entity names to logical names. It is rebuilt from the view's root
     * folder on init and reset and patched by every create, delete and rename below.
     */
    private StorageToLogical        m_storageToLogical;
    /**
     * Joins an element type and a lower-cased extension into a hint key; see createHintID and
     * HintID.
     */
    private static final String HINT_SEPARATOR = "_$$_";
    /**
     * Static, so the counter is shared by every instance and keeps climbing across them;
     * createUniqueID appends it to the current time.
     */
    private static int m_counter = 0;
    /**
     * Directory prefix for elements whose type has no hint; it already ends with a slash, so names
     * come out as "/_MFMisc/<millis>_<counter>".
     */
    private static String MISC_DIR_NAME = "/_MFMisc/";

    // Hint from configuration where default storage directories are listed.
    private IAttributeSet m_hints;
    /**
     * Holds queued notifications until doNotify delivers them or reset discards them.
     */
    private NamingNotificationManager m_notificationManager;

    // hints location and name
    private String  m_hintsElementName;
    /**
     * Together these name the directory element, and its attribute, that hold the hint set; a null
     * element name means resetStorageHints loads nothing.
     */
    private String  m_hintsAttribute;

    // given element type, return first configured Directories
    private HashMap m_dirMap;
    /**
     * Type to single complex storage directory. It is rebuilt together with m_dirMap, whose null
     * value is the only rebuild flag for both maps.
     */
    private HashMap m_complexMap;
    /**
     * Non-text elements never get a view link, so their storage names are kept here, keyed by the
     * element name passed to addSimpleEntry; tempBlobStorageName reads them.
     */
    private HashMap m_tempBlobStorageNames; // temporary storage names for BLOBs when the view is not linked
    /**
     * Set by each view mutation; storeUpdates writes nothing while it is false.
     */
    private boolean m_viewIsDirty;
    // admin API could change view directly, so inconsistency arises
    private boolean m_inconsistent;

    /**
     * AuditRecord entries for folder creation, folder deletion and renames since the last store or
     * reset.
     */
    private List m_auditRecords;

    /////////////////////////////////////////////////////////

    // a.k.a. "save()"
    public void storeUpdates() throws DirectoryServiceException
    {
        // Nothing changed since load or last store, so the audit records are kept as well.
        if (!m_viewIsDirty)
        {
            return;
        }
        if (m_ds == null)
        {
            // nothing to do
            return;
        }
        // m_ds must also implement IDirectoryCacheService, or the cast throws ClassCastException;
        // the returned view replaces the local one, so later edits apply to the stored copy.
        m_view = ((IDirectoryCacheService)m_ds).storeViewInternal(m_view);
        m_viewIsDirty = false;
        m_auditRecords.clear();
    }


    /**
     * Sets up a namespace over a given view with no directory service and no hints, so
     * createElement sends every new element to the misc directory.
     */
    public void init(IView view ) throws ViewException
    {
        m_inconsistent = false;
        m_view = view;
        m_viewIsDirty = false;
        m_dirMap = null;
        m_notificationManager = new NamingNotificationManager();
        m_hints = null;
        m_storageToLogical = new StorageToLogical();
        m_tempBlobStorageNames = new HashMap();

        // A view without a root folder leaves the reverse index empty.
        if( m_view.hasRootFolder() )
        {
            m_storageToLogical.updateFromView( m_view.getRootFolder(), "/" );
        }
        m_auditRecords = new LinkedList();
    }



    /**
     * The hint location, notification manager and audit list are all set before reset, because
     * reset reads the first and resets or clears the other two.
     */
    public void init( IDirectoryAdminService ds, String hintsElementName, String hintsAttribute )
    {
        m_hintsElementName = hintsElementName;
        m_hintsAttribute = hintsAttribute;
        m_dirMap = null;
        m_ds = ds;
        m_notificationManager = new NamingNotificationManager();
        m_auditRecords = new LinkedList();
        reset();
    }


    /**
     * Without a directory service this has no effect; once set, the name factory methods throw
     * until reset runs.
     */
    public void setNotConsistent()
    {
        if (m_ds == null)
        {
            return;
        }
        m_inconsistent = true;
    }


    /////////////////////////////////////////////////////////////////////////////
    //////////////                                         //////////////////////
    //////////////          TO BE USED BY ADMIN API        //////////////////////
    //////////////                                         //////////////////////
    /////////////////////////////////////////////////////////////////////////////
    public HashMap getStorageToLogicalMap()
    {
        // Exposes the reverse index's map, keyed by storage name, for callers outside the GUI
        // path.
        return m_storageToLogical.getMap();
    }

    /////////////////////////////////////////////////////////////////////////////
    //////////////                                         //////////////////////
    //////////////                 TO BE USED BY GUI       //////////////////////
    //////////////                                         //////////////////////
    /////////////////////////////////////////////////////////////////////////////

    // a.k.a "revertChanges"
    public void reset()
    {
        // Discards unsaved edits, queued notifications and audit records, reloads the view from
        // the service, rebuilds the reverse index and hints, and clears the inconsistency flag.
        // Checked exceptions come back wrapped in a RuntimeException with the cause kept; runtime
        // exceptions pass through unchanged.
        try
        {
            m_view = m_ds.getView();
            m_viewIsDirty = false;
            m_storageToLogical = new StorageToLogical();
            m_tempBlobStorageNames = new HashMap();
            if( m_view.hasRootFolder() )
            {
                m_storageToLogical.updateFromView( m_view.getRootFolder(), "/" );
            }
            m_notificationManager.reset();
            resetStorageHints();
            m_inconsistent = false;
            m_auditRecords.clear();

        }
        catch( RuntimeException rte )
        {
            throw rte;
        }
        catch( Exception e )
        {
            RuntimeException e2 = new RuntimeException("Exception during reset, see cause");
            e2.initCause( e );
            throw e2;
        }
    }


    /**
     * Returns the complex directory of the type, or null when the type has no complex hint; both
     * maps are built lazily on first use.
     */
    public String complexDirForType( String type )
    {
        if (m_dirMap == null)
        {
            createTypeDirMap();
        }
        return (String)m_complexMap.get(type);
    }


    /**
     * Returns the non-complex directories of the type: null when no hint names the type, and an
     * empty list when its first hint was complex.
     */
    public ArrayList directoriesForType( String type )
    {
        if( m_dirMap == null )
        {
            createTypeDirMap();
        }

        return (ArrayList)m_dirMap.get( type );
    }

    // create hash map with key type and value set of directories
    void createTypeDirMap()
    {
        // Both maps are replaced even when there are no hints, so that later lookups see empty
        // maps and do not rebuild. Hint keys of the form "type" or "type_$$_ext" are grouped under
        // their type part, and the extension is dropped here.
        m_dirMap = new HashMap();
        m_complexMap = new HashMap();
        if( m_hints == null )
        {
            return;
        }
        Iterator hintIt = m_hints.getAttributes().keySet().iterator();
        while( hintIt.hasNext() )
        {
            String hintName = (String)hintIt.next();
            HintID hintID = new HintID(hintName);

            ArrayList dirs = (ArrayList)m_dirMap.get( hintID.m_type );
            if( dirs == null )
            {
                dirs = new ArrayList();
                m_dirMap.put( hintID.m_type, dirs );
            }
            else
            {
                // An empty list can exist here only when the first hint seen for this type was
                // complex, and then the remaining hints of the type are skipped; which hint comes
                // first depends on the key set's iteration order.
                if (dirs.size() == 0)
                {
                    // we already have the default!
                    continue;
                }
            }
            // Each hint value is itself an attribute set holding HINT_DIRECTORY and an optional
            // HINT_COMPLEX flag.
            IAttributeSet directorySet = (IAttributeSet)m_hints.getAttribute( hintName );
            Boolean isComplex = (Boolean)directorySet.getAttribute( HINT_COMPLEX_ATT );
            if ((isComplex != null) && isComplex.booleanValue())
            {
                m_complexMap.put( hintID.m_type, directorySet.getAttribute( HINT_DIRECTORY_ATT ) );
            }
            else
            {
                dirs.add( directorySet.getAttribute( HINT_DIRECTORY_ATT ) );
            }
        }
    }


    /**
     * Loads the hint set from the configured directory element. When that element does not exist,
     * the current hints and type maps are left as they were.
     */
    private void resetStorageHints() throws DirectoryServiceException
    {
        if( m_hintsElementName == null )
        {
            return;
        }
        IElement hintsElem = m_ds.getElement( m_hintsElementName, false );
        if( hintsElem != null )
        {
            IAttributeSet hints = (IAttributeSet)hintsElem.getAttributes().getAttribute( m_hintsAttribute );

            resetStorageHints( hints );
        }
    }


    /**
     * The new hints apply at once to createElement, which reads m_hints directly; null hints send
     * every new element to the misc directory.
     */
    public void resetStorageHints( IAttributeSet hints )
    {
        // Only m_dirMap is cleared. Both maps are rebuilt lazily from the new hints on the next
        // directoriesForType or complexDirForType call.
        m_dirMap = null;
        m_hints = hints;
    }


    /**
     * The view is changed first, and only after that succeeds are the notification and the audit
     * record added. Any failure comes back as a DirectoryServiceException carrying only the
     * message.
     */
    public void createFolder( String logicalFolderName ) throws DirectoryServiceException
    {
        try
        {
            m_view.createFolder( logicalFolderName );
            m_viewIsDirty = true;
            String folderName =new EntityName(logicalFolderName).getName();
            m_notificationManager.notifyNamingEvent( new FolderCreateNotification( folderName ) );
            m_auditRecords.add(new AuditRecord(AuditRecord.CREATE_FOLDER, null, folderName, null));
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.getMessage() );
        }
    }

    /**
     * Creates a text element, which gets a view link and a creation notification.
     */
    public String createElement(String logicalElementName, String elementType)
    throws DirectoryServiceException
    {
            return createElement(logicalElementName, elementType, true);
    }

    /**
     * Returns the storage name for a new element. A name that already resolves to storage with no
     * view element of its own is returned as it stands, and an existing view element is an error.
     * Otherwise a unique id is placed under the type's hint directory, or under the misc
     * directory. Complex types link the parent folder instead.
     */
    public String createElement(String logicalElementName, String elementType, boolean isTextElement)
    throws DirectoryServiceException
    {
        try
        {
            EntityName fullEntityName = new EntityName( logicalElementName );

            if( isTextElement )
            {
                // Queued before any checks, so the notification stays queued even when creation
                // then fails.
                m_notificationManager.notifyNamingEvent( new ElementCreateNotification( fullEntityName.getName() ));
            }

            String elementName = fullEntityName.getName();
            String storageEntityName = null;
            // A failed lookup, including the inconsistency error, is swallowed and leaves
            // storageEntityName null.
            try
            {
                // don't bother generating a new name if is already exists
                storageEntityName = storageFromLogical( elementName );
            }catch(Exception e)
            {
                /*ignore*/
            }
            IViewElement elementObject = null;
            try{
               elementObject = m_view.getElement(elementName);
            }catch(Exception ignore)
            {/*ignore*/
            }
            // Resolves to storage without being a view element itself, such as a path inside a
            // complex folder that logicalToStorage maps through its link; nothing new is created.
            if ((storageEntityName != null) && (elementObject ==null))
            {
                return storageEntityName;
            }
            if( elementObject != null )
            {
                throw new ViewException( elementName + " already exists." );
            }
            String extension = null;

            String uniqueID = createUniqueID();
            // Extension is the text after the last dot, lower-cased, so "Notes.TXT" gives "txt";
            // with no dot it stays null and only the bare type hint is tried.
            int lastIndexOf = elementName.lastIndexOf('.');

            if (lastIndexOf != -1)
            {
                extension = elementName.substring(lastIndexOf+1).toLowerCase();
            }

            // get attrSet with dir location from hints based on type of element, else use the default
            IAttributeSet dirAttrSet = null;
            // For type "doc" and extension "txt" the key "doc_$$_txt" is tried first, then "doc".
            if (m_hints != null)
            dirAttrSet = (IAttributeSet)m_hints.getAttribute( createHintID( elementType, extension ) );
            if( dirAttrSet == null && m_hints != null)
            dirAttrSet = (IAttributeSet)m_hints.getAttribute( elementType );
            if( dirAttrSet == null )
            {
                return addSimpleEntry( elementName, MISC_DIR_NAME + uniqueID, isTextElement);
            }
            // check if it is complex
            boolean complex = false;
            Boolean isComplex = (Boolean)dirAttrSet.getAttribute( HINT_COMPLEX_ATT );
            if ((isComplex != null) && isComplex.booleanValue())
            {
                complex = true;
            }
            if( !complex )
            {
                // Simple element: the storage name is "<HINT_DIRECTORY>/<uniqueID>", linked under
                // the element's own logical name.
                return addSimpleEntry( elementName, (String)dirAttrSet.getAttribute( HINT_DIRECTORY_ATT ) + '/' + uniqueID, isTextElement );
            }

            // complex type: link the parent folder to a new storage directory
            String baseDir = (String)dirAttrSet.getAttribute( HINT_DIRECTORY_ATT );
            // Complex element, for example HINT_DIRECTORY "/blobs" and id U: baseDir becomes
            // "/blobs/U", and the parent logical folder is what gets linked.
            baseDir += '/' + uniqueID;
            EntityName origNameEntity =      fullEntityName.getParentEntity();
            // special case - add.blob to file named like file.blob
            String elementLeafName = null;
            // Element and parent base names equal, ignoring case, as in "/a/pic.blob/pic.blob":
            // the leaf becomes U, giving "/blobs/U/U", which logicalToStorage rebuilds by its
            // matching special case; otherwise "/a/pic.blob/add.blob" gives "/blobs/U/add.blob".
            if (fullEntityName.getBaseName().toLowerCase().equals(origNameEntity.getBaseName().toLowerCase()))
            {
                elementLeafName = uniqueID;
            }
            else
            {
                elementLeafName = fullEntityName.getBaseName();
            }
            String directory = baseDir + '/' + elementLeafName;
            String logicalFolderName = origNameEntity.getName();
            m_notificationManager.notifyNamingEvent( new FolderCreateNotification( logicalFolderName ) );
            // The parent folder name becomes a complex link to the new directory, and a folder
            // creation for it was queued just above.
            m_view.link( logicalFolderName, directory, true);
            m_viewIsDirty = true;
            // register the complex directory
            m_storageToLogical.setComplex( new EntityName( baseDir ), getCaseSensitiveName(logicalFolderName) );

            return directory;
        }
        catch( Exception ex )
        {
            throw new DirectoryServiceException( ex.getMessage() );
        }
    }

    /*
     * during a create of entity, this will
     * creates a link in the view.  This will generate a NamingNotification
     * for the logical name.
     *
     * Note: This does not add the source entity to
     * the directory.
     */
    public void addViewLink( String logicalElementName, String dataDirectoryName) throws DirectoryServiceException
    {
        try
        {
            // Unlike addSimpleEntry, this leaves the reverse index unchanged, so
            // logicalFromStorage does not learn the new storage name here.
            m_view.link(logicalElementName, dataDirectoryName, false);
            m_viewIsDirty = true;
            m_notificationManager.notifyNamingEvent( new ElementCreateNotification( logicalElementName ) );
        }
        catch( Exception e )
        {
            // Unlike most wrappers in this class, this one keeps the original exception as the
            // cause.
            DirectoryServiceException de = new DirectoryServiceException( e.getMessage() );
            de.initCause( e );
            throw de;
        }
    }


    /**
     * Text elements get a view link and lose any temporary blob name. Non-text elements are only
     * indexed and their storage name remembered in m_tempBlobStorageNames, since the view holds no
     * link for them.
     */
    private String addSimpleEntry( String logicalElementName, String storageName, boolean isTextElement)
    throws ViewException, ConfigException
    {
        if (isTextElement)
        {
            m_view.link( logicalElementName, storageName, false);
            m_viewIsDirty = true;
            m_tempBlobStorageNames.remove(logicalElementName);
        }
        // For a non-text element the last path component may be missing from the view;
        // getCaseSensitiveName then keeps it as given instead of throwing.
        m_storageToLogical.setElement( new EntityName( storageName ), getCaseSensitiveName(logicalElementName, isTextElement) );
        if (!isTextElement)
        {
             m_tempBlobStorageNames.put(logicalElementName, storageName);
        }
        return storageName;
    }

    public String  tempBlobStorageName (String logicalElementName)
    throws ConfigException
    {
              // Normalising through EntityName matches the key createElement stored; null when no
              // unlinked blob name is recorded.
              EntityName fullEntityName = new EntityName( logicalElementName );
              String elementName = fullEntityName.getName();
       return  (String)m_tempBlobStorageNames.get(elementName);
    }

    /**
     * Public form always treated as text; unlike createElement it queues no notification and does
     * not check hints.
     */
    public String addSimpleEntry( String logicalElementName, String storageName )
    throws ViewException, ConfigException,DirectoryServiceException
    {
        return addSimpleEntry( logicalElementName, storageName, true );
    }


    /////////////////////////////////////////////////////////////////////////////
    //////////////                                         //////////////////////
    //////////////              NAME FACTORY               //////////////////////
    //////////////                                         //////////////////////
    /////////////////////////////////////////////////////////////////////////////
    public String logicalFromStorage( String storageName ) throws DirectoryServiceException
    {
        if (m_inconsistent){
            throw new DirectoryServiceException( INCONSISTENT_ERROR_MESSAGE );
        }
        try
        {
            // Answers from the reverse index only, not from the view; failures keep just their
            // message.
            return m_storageToLogical.getElementLogicalName( new EntityName( storageName ) );
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.getMessage() );
        }
    }


    public String storageFromLogical( String logicalName ) throws DirectoryServiceException
    {
        if (m_inconsistent){
            throw new DirectoryServiceException( INCONSISTENT_ERROR_MESSAGE );
        }
        try
        {
            // Walks the current view; any DirectoryServiceException passes through unchanged, and
            // other exceptions are reduced to their message.
            return logicalToStorage( m_view, logicalName);
        }
        catch( DirectoryServiceException de )
        {
            throw de;
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.getMessage() );
        }
    }



    public void deleteElement( String logicalName ) throws DirectoryServiceException
    {
        deleteElement(logicalName,false);
    }

    /**
     * The deletion notification is queued first; with onlyNotify true nothing else happens.
     * Element deletions add no audit record.
     */
    public void deleteElement( String logicalName,boolean onlyNotify ) throws DirectoryServiceException
    {

        try
        {
            EntityName fullEntityName = new EntityName( logicalName);
            String elementName = fullEntityName.getName();
            m_notificationManager.notifyNamingEvent( new ElementDeleteNotification( elementName ));

            if (!onlyNotify)
            delete( logicalName, false );
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.getMessage() );
        }
    }


    public void deleteFolder( String logicalName )throws DirectoryServiceException
    {
        try
        {
            // A simple link is refused by delete here, while a complex link counts as a folder and
            // is accepted.
            delete( logicalName, true );
            String folderName = new EntityName(logicalName).getName();
            m_notificationManager.notifyNamingEvent( new FolderDeleteNotification( folderName ));
            // The notification and audit record are added only once the deletion has succeeded.
            m_auditRecords.add(new AuditRecord(AuditRecord.DELETE_FOLDER, folderName, null, null));
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.getMessage() );
        }
    }


    public String[] list( String logicalPath ) throws com.bradetec.mf.common.dirconfig.DirectoryServiceException
    {
        try
        {
            return m_view.list( logicalPath );
        }
        catch( Exception e )
        {
            throw new com.bradetec.mf.common.dirconfig.DirectoryServiceException( e.toString() );
        }
    }

    /*
     * return 0 if the path does not name an entity in the namespace,
     * 1 for a folder, 2 for a complex element and 3 for a simple element
     */
    public int getNameSpaceType( String logicalPath )
    {
        // Any lookup failure or a missing element yields 0; anything that is not a folder is
        // treated as a link.
        IViewElement logicalEntity=null;
        try
        {
            logicalEntity = m_view.getElement( logicalPath );
        }
        catch( Exception e1 )
        {
           return 0;
        }

        if (logicalEntity == null)
            return 0;

        if( logicalEntity instanceof IFolder )
        {
            return 1;
        }
        if (((ILink)logicalEntity).isComplex())
        {
            return 2;
        }
        return 3;
    }
    /////////////////////////////////////////////////////////////////////////////
    //////////////                                         //////////////////////
    //////////////                PRIVATE METHODS          //////////////////////
    //////////////                                         //////////////////////
    /////////////////////////////////////////////////////////////////////////////

    private void delete( String path, boolean isFolder ) throws ConfigException, ViewException, DirectoryServiceException
    {
        // The reverse index is cleaned before the view entry is removed, while the element and its
        // link target can still be read.
        IViewElement elementObject = m_view.getElement(path);
        if (elementObject instanceof IFolder)
        {
            // For a folder, deleteFromView clears the index for the folder's subtree.
            m_storageToLogical.deleteFromView( (IFolder)elementObject );
        }
        else
        {
            String elementName = ((ILink)elementObject).getLinkedObjectName();
            if (((ILink)elementObject).isComplex())
            {
                // For a complex link the index key is the parent of the linked name, which is the
                // baseDir createElement registered.
                m_storageToLogical.delete( new EntityName(elementName).getParentEntity() );
            }
            else
            {
                if( isFolder )
                throw new ViewException( path + " is not a folder." );
                m_storageToLogical.delete( new EntityName(elementName) );
            }
        }
        m_view.delete( path );
        m_viewIsDirty = true;
    }

    /**
     * The rename notification is queued before the view is renamed, so it stays queued if the
     * rename fails. Afterwards the renamed entry is read back from the view and re-indexed under
     * newPath, in the same way as on creation.
     */
    public void rename( String origPath, String newPath ) throws DirectoryServiceException
    {
        try
        {
            String elementName = new EntityName(origPath).getName();
            String newElementName = new EntityName(newPath).getName();
            m_notificationManager.notifyNamingEvent( new RenameNotification(elementName, newElementName));
            m_view.rename( origPath, newPath );
            m_viewIsDirty = true;
            IViewElement newElementObject = m_view.getElement( newPath );

            if( newElementObject instanceof IFolder )
            {
               // A folder's whole subtree is re-registered under the new path.
               m_storageToLogical.updateFromView( (IFolder) newElementObject,newPath);
                m_auditRecords.add(new AuditRecord(AuditRecord.RENAME, elementName, newElementName, null));
            }
            else
            {
                ILink link = (ILink)newElementObject;
                String elementName2 = link.getLinkedObjectName();
                // not complex-can handle simple
                if( !link.isComplex() )
                {
                   m_storageToLogical.setElement( new EntityName( elementName2 ), newPath );
                }
                else  // complex
                {
                   m_storageToLogical.setComplex( new EntityName( elementName2).getParentEntity() , newPath );
                }
                // Link renames record the linked storage name; folder renames record none.
                m_auditRecords.add(new AuditRecord(AuditRecord.RENAME, elementName, newElementName, elementName2));
            }
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.toString() );
        }
    }


    public String folderToDirectory( String logicalFolderName ) throws DirectoryServiceException
    {
        try
        {
            // Null means root or a plain view folder, which have no storage directory of their
            // own.
            return logicalFolderToStorage(logicalFolderName);
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( e.toString() );
        }
    }


    // translate a logical folder name to actual directory
    private String logicalFolderToStorage( String logicalFolderName ) throws ViewException, ConfigException
    {
        // walk the root folders down
        IFolder curFolder = m_view.getRootFolder();

        EntityName folderEntity = new EntityName( logicalFolderName );
        if( folderEntity.isRoot() )
        {
            return null;
        }
        String[] components = folderEntity.getNameComponents();
        for( int i=0; i<components.length; i++ )
        {
            IViewElement object = curFolder.getViewElement( components[i] );

            if( object == null )
            {
                throw new ViewException( logicalFolderName + " was not found" );
            }

            if( i+1 == components.length )
            {
                if( object instanceof IFolder )
                {
                    return null;
                }
                ILink link = (ILink)object;
                if ( link.isComplex() )
                {
                    String linkedName = link.getLinkedObjectName();
                    EntityName linkedEntity = new EntityName(linkedName);
                    return linkedEntity.getParent();
                }
                throw new ViewException( logicalFolderName + " is not a folder.");
            }
            if( object instanceof IFolder )
            {
                curFolder = (IFolder)object;
                continue;
            }
            ILink link = (ILink)object;
            if ( !link.isComplex() )
            {
                // A simple link cannot have children, so a path through one is not a folder.
                throw new ViewException( logicalFolderName + " is not a folder.");
            }
            // link points to complex
            String resultSuffix = "";
            for(int j=i+1;j<components.length;j++)
            {
                resultSuffix += "/" + components[j];
            }
            EntityName linkedEntity = new EntityName(link.getLinkedObjectName());
            return linkedEntity.getParent() + resultSuffix;
        }
        throw new Error( "logical path "+logicalFolderName );
    }


    /**
     * Resolves a logical element name by walking the view. A simple link gives its linked name and
     * a complex link gives the parent of its linked name. Below a complex link the result is that
     * parent plus the remaining components. A simple link in mid-path raises
     * ElementInPathException with the path walked so far.
     */
    public static String logicalToStorage( IView view, String logicalName ) throws ViewException, ConfigException, ElementInPathException
    {
        // walk the root folders down
        IFolder curFolder = view.getRootFolder();

        EntityName folderEntity = new EntityName( logicalName);
        String[] components = folderEntity.getNameComponents();
        String path = "";
        if( components.length == 0 )
        {
            throw new ViewException( "Bad argument: storageFromLogical() or logicalToStorage() was called with the '/' logical name." );
        }

        for( int i=0; i<components.length; i++ )
        {
            IViewElement object = curFolder.getViewElement( components[i] );
            // Built from the components as given, not case-corrected, and reported by
            // ElementInPathException.
            path += "/" + components[i];
            if( object == null )
            {
                throw new ViewException( logicalName + " was not found" );
            }

            if( i+1 == components.length )
            {
                if( object instanceof IFolder )
                {
                    throw new ViewException( logicalName + " is a folder name");
                }
                ILink link = (ILink)object;
                if( link.isComplex() )
                {
                    return (new EntityName(link.getLinkedObjectName()).getParent() );
                }

                return link.getLinkedObjectName();
            }
            if( object instanceof IFolder )
            {
                curFolder = (IFolder)object;
                continue;
            }
            ILink link = (ILink)object;
            if ( link.isComplex() )
            {
                String resultSuffix = "";
                EntityName linkEntity = new EntityName(link.getLinkedObjectName());
                // add until last folder in logical
                for(int j=i+1;j<components.length;j++)
                {
                    // special case check if file matches path leaf
                    String suffix = components[j];
                    // if blob and if last component of folder has same name as logical name
                    // then compare case sensitive
                    if ( ( (j+1) == components.length) && (j > 0) && (suffix.toLowerCase().equals(components[j-1].toLowerCase())) )
                    {
                        suffix = linkEntity.getBaseName();
                    }
                    resultSuffix += "/" + suffix;
                }
                return linkEntity.getParent() + resultSuffix;
            }
            throw new ElementInPathException( logicalName+" is not a valid element name.", path, link.getLinkedObjectName());
        }
        throw new Error( "logical path "+logicalName );
    }


    /**
     * Treats the name as a text element, so every component must exist in the view.
     */
    public String getCaseSensitiveName( String logicalEntityName ) throws ViewException, ConfigException
    {
        return getCaseSensitiveName(logicalEntityName,true);
    }


    // return path with same path as given but with correct case
    public String getCaseSensitiveName( String logicalEntityName, boolean isTextElement)
    throws ViewException, ConfigException
    {
        IFolder curFolder = m_view.getRootFolder();

        EntityName folderEntity = new EntityName( logicalEntityName );
        String[] components = folderEntity.getNameComponents();

        String path = "";
        for( int i=0; i<components.length; i++ )
        {
            IViewElement object = null;
            try
            {
                object = curFolder.getViewElement( components[i] );
            }
            catch( ViewException e )
            {
                // A non-text element has no view entry yet, so a failed lookup of the final
                // component returns the path built so far plus the component as given.
                if (!isTextElement && ( (i+1) == components.length))
                {
                    return path + '/' + components[i];
                }
                // else
                throw e;
            }

            if( object == null )
            {
                throw new ViewException( logicalEntityName + " was not found" );
            }

            if( (i+1) == components.length )
            {
                // now ready to return element, return it as is in file
                return path + '/' + object.getName();
            }
            if( object instanceof IFolder )
            {
                curFolder = (IFolder)object;
                // regenerate path up to this point
                path += '/' + object.getName();
                continue;
            }
            ILink link = (ILink)object;
            if ( !link.isComplex() )
            {
                throw new ViewException( logicalEntityName+" is not a valid element name.");
            }

            // link points to complex
            path += '/' + object.getName();
            for(int j=(i+1);j<components.length;j++)
            {
                path += '/' + components[j];
            }
            return path;
        }
        // Reached only when the name has no components, so "/" alone is returned unchanged.
        if( logicalEntityName.length() == 1 && logicalEntityName.charAt(0) == '/' )
        {
            // root folder is the only path folder with length 1
            return logicalEntityName;
        }
        throw new Error( "logical path " + logicalEntityName );
    }


    // type identifier is the <type>_$$_<extension>
    // create type id
    public static String createHintID(String type, String extension)
    {
        // For "doc" and "TXT" the result is "doc_$$_txt"; a null extension gives just "doc".
        String id = type;
        if( extension != null )
        {
            id += HINT_SEPARATOR+extension.toLowerCase();
        }
        return id;
    }


    // create a unique id for storage names from the current time and a counter
    String createUniqueID()
    {
        // Wraps the counter to 0 before it can reach Integer.MAX_VALUE; the id has the form
        // "<millis>_<counter>".
        if (m_counter + 1 == Integer.MAX_VALUE)
        m_counter = 0;
        return System.currentTimeMillis() + "_"+m_counter++ ;
    }

    public NameReplacer createNameReplacer( boolean simple )
    {
        return new NameReplacer( simple, this );
    }


    // identifer distinguishing the type in hints
    private class HintID
    {
        String m_type;
        String m_postfix=null;
        HintID( String type )
        {
            int sepIndex = type.indexOf( HINT_SEPARATOR );
            if( sepIndex == -1 )
            {
                m_type = type;

            }
            else
            {
                m_type = type.substring( 0, sepIndex );
                m_postfix = type.substring( sepIndex + HINT_SEPARATOR.length() );
            }
        }
    }

    public void doNotify( )
    {
        // Queued notifications are cleared even when no listener is subscribed, so anything queued
        // without a listener is dropped.
        m_notificationManager.doNotify();
    }

    public void subscribe(INamingListener listener )
    {
        m_notificationManager.subscribe(listener);
    }

    public void unsubscribe()
    {
        m_notificationManager.unsubscribe();
    }

    /**
     * Holds one listener at a time (subscribe replaces it) and a batch of queued notifications
     * delivered together.
     */
    private final class NamingNotificationManager
    {
        INamingListener m_listener = null;
        ArrayList m_notifications;

        NamingNotificationManager()
        {
            m_notifications = new ArrayList();
        }

        void reset()
        {
            // A fresh list, not clear(), so the list already handed to the listener is not emptied
            // by this class.
            m_notifications =  new ArrayList();
        }

        void doNotify()
        {
            if (m_listener != null && m_notifications.size()>0)
            {
                m_listener.onNotifications( m_notifications);
            }
            reset();
        }

        void notifyNamingEvent( INamingNotification  namingEvent )
        {
            m_notifications.add( namingEvent );
        }

        /**
         * Appends the given events in list order to the same batch.
         */
        void notifyNamingEvents(ArrayList namingEventList)
        {
            for (int i=0;i<namingEventList.size();i++)
            {
                m_notifications.add(namingEventList.get(i) );
            }
        }

        void subscribe( INamingListener namingListener)
        {
            m_listener = namingListener;
        }

        void unsubscribe()
        {
            m_listener = null;
        }
    }

    public void defineFolderMetaAttribute(String attributeName) throws DirectoryServiceException
    {
      try
      {
          // Adds the name to the attribute set type shared by all folders in the view.
          m_view.getFolderAttributeSetType().addAttributeName(attributeName);
          m_viewIsDirty = true;
      }
      catch (Exception e)
      {
          throw new DirectoryServiceException(e.getMessage());
      }
   }

   public void defineElementMetaAttribute(String attributeName) throws DirectoryServiceException
   {
      try
      {
          // Adds the name to the attribute set type shared by all links in the view.
          m_view.getLinkAttributeSetType().addAttributeName(attributeName);
          m_viewIsDirty = true;
      }
      catch (Exception e)
      {
          throw new DirectoryServiceException(e.getMessage());
      }
   }

   public void setMetaAttributes(String logicalPath,HashMap attributes) throws DirectoryServiceException
   {
       try
       {
            // Works on a copy so the three reserved keys can be dropped without touching the
            // caller's map, while the notification still carries the original map.
            HashMap clone = (HashMap)attributes.clone();
            clone.remove("_ELEMENT_IDENTITY");
            clone.remove("_FOLDER_NAME");
            clone.remove("_IS_COMPLEX");
            IViewElement elem = m_view.getElement(logicalPath);
            // A complex link takes the whole map at once; any other element takes the entries one
            // by one.
            if (elem instanceof ILink && (((ILink)elem).isComplex()))
            {
                ((ILink)elem).setComplexAttributes(clone);
            }
            else
            {
                Iterator attrIt = clone.keySet().iterator();
                while (attrIt.hasNext())
                {
                    String key = (String)attrIt.next();
                    Object val = clone.get(key);
                    if ( !(val instanceof String) )
                    {
                         // Keys processed before a non-string value have already been set when
                         // this is thrown.
                         throw new DirectoryServiceException("Only string attribute are supported " + key + " type is " + val.getClass().getName());
                    }
                    elem.getAttributes().setAttribute(key,(String)val);
                }
            }
           m_notificationManager.notifyNamingEvent(new MetaAttributesChangeNotification(logicalPath,attributes));
           m_viewIsDirty = true;
       }
       catch (ReadOnlyException e)
       {
           // A read-only attribute set surfaces as an Error rather than a
           // DirectoryServiceException.
           throw new Error(e.toString());
       }
       catch (Exception e)
       {
           throw new DirectoryServiceException(e.getMessage());
       }
   }

   public String[] getDefinedFolderMetaAttributes()
   {
        return m_view.getFolderAttributeSetType().getAttributeNames();
   }


   public String[] getDefinedElementMetaAttributes()
   {
        return m_view.getLinkAttributeSetType().getAttributeNames();
   }

   public HashMap getMetaAttributes(String logicalPath) throws DirectoryServiceException
   {
       try
       {
            IViewElement elem = m_view.getElement(logicalPath);
            // Complex links return their complex attribute map; folders and simple links return
            // their attribute set's map.
            if (elem instanceof ILink && (((ILink)elem).isComplex()))
            {
                return ((ILink)elem).getComplexAttributes();
            }
            else
            {
                return elem.getAttributes().getAttributes();
            }
       }
       catch (Exception e) {
           throw new DirectoryServiceException(e.getMessage());
       }
   }

  public List getAuditRecords()
  {
     // Returns the live list, which storeUpdates and reset clear.
     return m_auditRecords;
  }

   /**
    * Records one folder creation, folder deletion or rename. Creation fills only the new path and
    * deletion only the old path; a rename fills both, plus the linked storage name when a link was
    * renamed.
    */
   public class AuditRecord
   {
       public static final int CREATE_FOLDER = 1;
       public static final int DELETE_FOLDER = 2;
       public static final int RENAME        = 3;

       private int m_action = 0;
       private String m_oldPath = null;
       private String m_newPath = null;
       private String m_storagePath = null;

       /**
        * Private, so records are created only inside LogicalNameSpace.
        */
       private AuditRecord(int action, String oldPath, String newPath, String storagePath)
       {
         m_action = action;
         m_oldPath = oldPath;
         m_newPath = newPath;
         m_storagePath = storagePath;
       }

       public int getAction()
       {
           return m_action ;
       }

       public String getOldPath()
       {
           return m_oldPath ;
       }

       public String getNewPath()
       {
           return m_newPath ;
       }

       public String getStoragePath()
       {
           return m_storagePath;
       }
    }

}
