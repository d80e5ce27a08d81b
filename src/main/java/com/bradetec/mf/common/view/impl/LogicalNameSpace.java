/*
 * Maps logical paths in a view of folders and links to storage names and back, and tracks changes
 * to that view until they are stored. Storage names are built from hint attribute sets keyed by
 * element type and optional lower-case suffix. A hint marked complex turns the logical parent
 * folder into a complex link, and path components below it are resolved against the linked storage
 * directory. Each change marks the view dirty, updates the reverse StorageToLogical map, and
 * queues naming notifications and audit records. Call one of the init methods before anything
 * else, storeUpdates after each block of changes, and doNotify to deliver the queued
 * notifications.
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

public final class LogicalNameSpace implements ILogicalNameSpace {

    /**
     * Keys looked up inside a single hint attribute set: the storage directory as a String and the
     * complex flag as a Boolean.
     */
    public static final String HINT_DIRECTORY_ATT = "HINT_DIRECTORY";
    public static final String HINT_COMPLEX_ATT = "HINT_COMPLEX";
    private static final String INCONSISTENT_ERROR_MESSAGE =
        "The view was updated by an old (admin. API) client and is now inconsistent.";
    private IView m_view; //PM cache
    IDirectoryAdminService m_ds; //DS
    private StorageToLogical    m_storageToLogical; // PM cache
    /**
     * Joins an element type and a suffix into one hint key; createHintID builds such keys and
     * HintID splits them again.
     */
    private static final String HINT_SEPARATOR = "_$$_";
    /**
     * Static, so every instance draws from the same counter when createUniqueID builds names.
     */
    private static int          m_counter=0;
    /**
     * Already starts and ends with '/', so misc storage names are this prefix followed directly by
     * a generated ID.
     */
    private static           String MISC_DIR_NAME = "/_MFMisc/";
    private IAttributeSet       m_hints; //pm cached version
    private NamingNotificationManager m_notificationManager; //pm
    private String    m_hintsElementName; //PM
    private String    m_hintsAttribute; //PM
    /**
     * Built lazily by createTypeDirMap; null means the maps must be rebuilt from m_hints on the
     * next query.
     */
    private HashMap   m_dirMap; //PM cache
    /**
     * Per type, the directory of the complex hint; filled together with m_dirMap.
     */
    private HashMap   m_complexMap; //PM cache
    /**
     * Canonical logical path mapped to the storage name handed out by createElement when modView
     * is false; the entry is removed once the same path is linked with modView true.
     */
    private HashMap   m_tempBlobStorageNames; // PM cache
    /**
     * Set by every change to m_view and cleared only by storeUpdates, init and reset; storeUpdates
     * does nothing while it is false.
     */
    private boolean   m_viewIsDirty; //PM

    // each change happens in blocks of changes ( delete / create / rename) and the action ends
    //with a storeUpdate
    public void storeUpdates()  throws DirectoryServiceException {
        // No change since the last store, so nothing is written and the audit records are kept.
        if( !m_viewIsDirty)
            return;

        // With no directory service, as after init(IView) on a new instance, the view stays in
        // memory only and the dirty flag stays set.
        if( m_ds == null ) {
            return ;
        }

        // The service must also implement IDirectoryCacheService; the view it returns replaces the
        // local one, so later changes apply to the stored copy.
        m_view = ((IDirectoryCacheService)m_ds).storeViewInternal(m_view);
        m_viewIsDirty = false;
        m_auditRecords.clear();
    }

    //set the view
    public void init( IView view ) throws ViewException {
        // Admin-client setup: m_ds and the hints element name are left as they are, and m_hints is
        // null, so createElement puts every new element in the misc directory.
        m_inconsistent = false;
        m_view = view;
        m_viewIsDirty = false;
        m_dirMap = null;
        m_notificationManager = new NamingNotificationManager();
        m_hints = null;
        initStorageDefaults();
        //set for reuse
        m_auditRecords = new LinkedList();
    }

    //initialization for PM
    public void init(  IDirectoryAdminService ds, String hintsElementName,  String hintsAttribute ) {
        // Directory-service setup; reset reads the view and hints through m_ds, so it must be
        // assigned first.
        m_hintsElementName = hintsElementName;
        m_hintsAttribute = hintsAttribute;
        m_dirMap = null;
        m_ds = ds;

        // The manager and the audit list are created before reset, because reset calls
        // m_notificationManager.reset() and m_auditRecords.clear().
        m_notificationManager = new NamingNotificationManager();
        //set for reuse
        m_auditRecords = new LinkedList();

        // Any unsaved view changes, queued notifications and audit records are discarded here.
        reset();
    }

    /**
     * Only has an effect with a directory service; once set, logicalFromStorage and
     * storageFromLogical throw until init or reset clears the flag.
     */
    public void setNotConsistent() {
        if( m_ds == null ) {
            return ;
        }

        m_inconsistent = true;
    }

    public HashMap getStorageToLogicalMap() {
        return m_storageToLogical.getMap();
    }

    // remember only ds, this is the PM
    public void reset() {
        // Reloads the view from m_ds and rebuilds all cached state from it; runtime exceptions
        // pass through unchanged, while checked ones are wrapped in a RuntimeException so this
        // method declares none.
        try {
            m_view = m_ds.getView(); //don't store
            m_viewIsDirty =false;
            initStorageDefaults();
            m_notificationManager.reset();
            resetStorageHints();
            m_inconsistent = false;
            m_auditRecords.clear();
        }
        //should never happen in the DS.
        catch( RuntimeException e ) {
            throw e;
        }
        catch( Exception e ) {
            throw new RuntimeException( "Exception during reset, see cause",e );
        }
    }


    /**
     * Rebuilds the reverse map from the whole view starting at "/" and drops all temporary blob
     * names; a view without a root folder leaves the reverse map empty.
     */
    private void initStorageDefaults() throws ViewException {
        m_storageToLogical = new StorageToLogical();
        m_tempBlobStorageNames = new HashMap();
        if( m_view.hasRootFolder() )
        m_storageToLogical.updateFromView( m_view.getRootFolder(),"/" );
    }

    /**
     * Returns null when no complex hint exists for the type, including when no hints are loaded.
     */
    public String complexDirForType( String type ) {
        checkAndCreateDirMap(m_dirMap);
        return (String)m_complexMap.get( type );
    }

    /**
     * Returns the directories of all non-complex hints for the type, or null when the type has no
     * hint at all.
     */
    public ArrayList directoriesForType( String type ) {
        checkAndCreateDirMap( m_dirMap);
        return ( ArrayList )m_dirMap.get( type );
    }

    private void checkAndCreateDirMap( HashMap m_dirMap ) {
        if( m_dirMap == null )
            createTypeDirMap();
    }

    /**
     * Each hint key is split into type and suffix, so hints for "doc" and "doc_$$_txt" both count
     * under type "doc"; with no hints both maps stay empty but non-null.
     */
    void createTypeDirMap() {
        m_dirMap = new HashMap();
        m_complexMap = new HashMap();
        if( m_hints == null )
            return;
        Iterator hintsIterator = m_hints.getAttributes().keySet().iterator();

        while( hintsIterator.hasNext() ) {
            String hintKey = (String)hintsIterator.next();
            // Only the type part is used; the suffix is ignored when grouping directories.
            HintID hintType = new HintID( hintKey );
            ArrayList dirList = (ArrayList)m_dirMap.get( hintType.m_type);
            if( dirList == null ) {
                dirList = new ArrayList();
                m_dirMap.put( hintType.m_type,dirList );
            }
            else if( dirList.isEmpty() )
                continue;

            //get the complex attribute
            IAttributeSet hint = (IAttributeSet)m_hints.getAttribute(hintKey);
            // A null flag counts as not complex; for a complex hint a later key of the same type
            // overwrites the earlier directory.
            Boolean complex = (Boolean)hint.getAttribute( HINT_COMPLEX_ATT );
            if( complex != null && complex == true ) {
                m_complexMap.put( hintType.m_type,hint.getAttribute( HINT_DIRECTORY_ATT ) );
            }
            else
                dirList.add( hint.getAttribute( HINT_DIRECTORY_ATT ) );
        }

    }

    /**
     * Without a hints element name, as for the admin client, the hints set through the other
     * overload stay in place.
     */
    private void resetStorageHints() throws DirectoryServiceException {
        if( m_hintsElementName == null ) //only for the
            return; // admin client
        IElement storageHints = m_ds.getElement( m_hintsElementName, false ); //never under complex
        // When the hints element is missing, the current hints and type maps remain unchanged.
        if( storageHints != null )
            resetStorageHints( (IAttributeSet)storageHints.getAttributes().getAttribute(
                    m_hintsAttribute));
    }

    /**
     * Clearing m_dirMap forces complexDirForType and directoriesForType to rebuild both maps from
     * the new hints.
     */
    public void resetStorageHints( IAttributeSet hints ) {
        m_dirMap = null;
        m_hints = hints;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#createFolder(java.lang.String)
     */
    @Override
    public void createFolder(String path) throws DirectoryServiceException {
        // The view is changed first, so when createFolder throws, no notification or audit record
        // is queued.
        try {
            m_view.createFolder( path );
            m_viewIsDirty = true;
            String canonicalPath = new EntityName (path).getName ();

            m_notificationManager.notifyNamingEvent ( new FolderCreateNotification(canonicalPath));

            m_auditRecords.add( new AuditRecord( AuditRecord.CREATE_FOLDER, null, canonicalPath, null ) );
        }
        catch( Exception e ) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
    }
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#createElement(java.lang.String, java.lang.String)
     */
    //THIS IS THE PM
    @Override
    public String createElement(String logicalPath, String elementType) throws DirectoryServiceException {
    	return createElement( logicalPath, elementType, true );
    }
    
    /**
     * With modView false nothing is linked in the view: the storage name is only reserved in the
     * reverse map and in m_tempBlobStorageNames, and a later call with modView true links it.
     */
    public String createElement(String logicalPath, String elementType, boolean modView) throws DirectoryServiceException {
        try {
            EntityName pathE = new EntityName( logicalPath );
            // Queued before any check, so the notification stays queued even when this call then
            // throws; it is only dropped by reset or sent by doNotify.
            if (modView) { m_notificationManager.notifyNamingEvent ( new ElementCreateNotification( pathE.getName () ) ); }
            String path = pathE.getName();
            String storageName = null;
            try {
                storageName = storageFromLogical( path );
            }
            // check whether the entry is already present in the storage
            catch( Exception e ) {
                //not present... this may be an error
            }
            IViewElement viewElement = null;
            try {
                viewElement = m_view.getElement( path );
            }
            catch( Exception e ) {
                //not present either
            }

            // The path resolves to a storage name although the view holds no element under that
            // exact path; that name is returned and nothing is created.
            if( storageName != null && viewElement == null ) {
                return storageName; //entre present in recovery
            }
            if( viewElement != null  ) {
                throw new ViewException( path + " already exists." );
            }

            String postfix = null;
            // Generated before the hint lookup, so misc, simple and complex names all end in a
            // fresh ID of the form "<millis>_<counter>".
            final String generatedName = createUniqueID();


            // The suffix is the text after the last dot, in lower case; for "/a/b/report.TXT" it
            // is "txt", and a path without a dot has none.
            int postfixIndex = path.lastIndexOf( '.' );
            if( postfixIndex != -1 )
                postfix = path.substring( postfixIndex + 1 ).toLowerCase();

            IAttributeSet hint = null;
            if( m_hints != null ) {
                // The suffix-specific hint comes first: for type "doc" and suffix "txt" the key is
                // "doc_$$_txt".
                hint = (IAttributeSet)m_hints.getAttribute(createHintID( elementType, postfix ));
            }
            //fall back to the hint for the element type alone
            if( hint == null && m_hints != null )
                hint = (IAttributeSet)m_hints.getAttribute(elementType);

            // With no hint for the type, the element goes to "/_MFMisc/<id>", which is never
            // complex.
            if( hint == null ) {
                return addSimpleEntry( path, // Misc files are not complex
                                       MISC_DIR_NAME +generatedName,modView);
            }

            //is the generated entry complex
            boolean complexHint = false;
            Boolean complex = (Boolean)hint.getAttribute( HINT_COMPLEX_ATT );
            if( complex != null && complex.booleanValue() == true) // maybe null ...
                complexHint = true;

            if( complexHint == false ) {
                return addSimpleEntry( path, (String)hint.getAttribute( HINT_DIRECTORY_ATT) +
                                       '/' + generatedName,modView);
            }

            // Complex case: a new directory "<hintDir>/<id>" holds the element, and the logical
            // parent folder is linked to it.
            String complexDir =  (String)hint.getAttribute( HINT_DIRECTORY_ATT) + '/' + generatedName;
            EntityName logicalDirE = pathE.getParentEntity();


            // For "/a/b/report.TXT" the storage name is "<hintDir>/<id>/report.TXT"; for "/a/x/x",
            // whose base name equals its parent's, the generated ID is used instead, giving
            // "<hintDir>/<id>/<id>". logicalToStorage reverses this by swapping the last component
            // back.
            String storageBaseName = pathE.getBaseName().equalsIgnoreCase(logicalDirE.getBaseName() )
                ?generatedName:pathE.getBaseName();

            storageName = complexDir + '/' + storageBaseName;
            String logicalDir = logicalDirE.getName(); //recalculate canonical name
            m_notificationManager.notifyNamingEvent( new FolderCreateNotification( logicalDir ) );


            // The parent folder "/a/b" itself becomes the complex link; the element below it gets
            // no view entry of its own.
            m_view.link(logicalDir,storageName,true);
            m_viewIsDirty = true;

            // The complex directory is mapped to the parent path with the case stored in the view,
            // so the logical parent must already resolve through getCaseSensitiveName.
            m_storageToLogical.setComplex(new EntityName( complexDir ),
                                          getCaseSensitiveName(logicalDir) );

            return storageName;
        }
        catch( Exception e ) {
            throw new DirectoryServiceException( e.getMessage(), e );
        }
    }


    /**
     * Adds a plain link without touching the reverse map; the notification carries the path as
     * given, not its canonical form.
     */
    public void addViewLink( String path, String storageName ) throws DirectoryServiceException {
        try {
            m_view.link( path,storageName,false);
            m_viewIsDirty = true;
            m_notificationManager.notifyNamingEvent ( new ElementCreateNotification( path ) );
        }
        catch( Exception e ) {
            throw new DirectoryServiceException( e.getMessage(), e );
        }
    }


    /**
     * With modView true the path must already resolve in the view after linking, because
     * getCaseSensitiveName then requires every component to exist; with modView false the last
     * component may still be missing.
     */
    private String addSimpleEntry( String path, String storageName, boolean modView )
     throws ViewException, ConfigException {

         // Linking also clears any temporary name reserved earlier for the same path.
         if (modView) {
             m_view.link( path,storageName,false);
             m_viewIsDirty = true;
             m_tempBlobStorageNames.remove(path);
         }

        m_storageToLogical.setElement( new EntityName( storageName ),
                                       getCaseSensitiveName(path, modView) );
        // Reserved names are kept by path so tempBlobStorageName can find them until the real link
        // is made.
        if(!modView) {
        	m_tempBlobStorageNames.put(path, storageName);
        }

        return storageName;
    }
    /**
     * The path is made canonical first, so it matches the keys stored by createElement; returns
     * null when no name is reserved.
     */
    public String tempBlobStorageName(String path) throws ConfigException {
    	EntityName eName = new EntityName(path);
    	return (String)m_tempBlobStorageNames.get(eName.getName());
    }
    /**
     * Links the path in the view, records the mapping and returns the given storage name
     * unchanged.
     */
    public String addSimpleEntry( String path, String storageName )
        throws ViewException, ConfigException, DirectoryServiceException {
    	return addSimpleEntry( path, storageName, true);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#logicalFromStorage(java.lang.String)
     */
    @Override
    public String logicalFromStorage(String storagePath) throws DirectoryServiceException {
        // Reverse lookup only uses the StorageToLogical map, which is rebuilt from the view on
        // init and reset and updated on each change.
        if( m_inconsistent )
            throw new DirectoryServiceException( INCONSISTENT_ERROR_MESSAGE );

        try {
            return m_storageToLogical.getElementLogicalName( new EntityName( storagePath ) );
        }
        catch( Exception e ) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }

    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#storageFromLogical(java.lang.String)
     */
    //this is the PM
    @Override
    public String storageFromLogical(String path) throws DirectoryServiceException {
        if( m_inconsistent )
            throw new DirectoryServiceException( INCONSISTENT_ERROR_MESSAGE );

        try {
            // Directory service exceptions from the lookup pass through unchanged; any other
            // exception is wrapped.
            return logicalToStorage( m_view , path );
        }
        catch( DirectoryServiceException dirEx ) {
            throw dirEx;
        }
        catch( Exception e ) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }

    }


    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#deleteElement(java.lang.String)
     */
    @Override
    public void deleteElement(String path) throws DirectoryServiceException {
    	deleteElement(path, false);
    }

    @Override
    public void deleteElement(String path, boolean elementUnderComplexConfig ) throws DirectoryServiceException {
    	try {
    		m_notificationManager.notifyNamingEvent ( new ElementDeleteNotification( new EntityName(path).getName()) );
    		// With elementUnderComplexConfig true only the delete notification is queued; the view
    		// and the reverse map stay untouched.
    		if (!elementUnderComplexConfig) {
    			//old behavior -- impacts sub-leveles of complex config objects
    			delete( path,false );
    		}
    	}
    	catch( Exception e ) {
    		throw new DirectoryServiceException(e.getMessage(), e);
    	}
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#deleteFolder(java.lang.String)
     */
    @Override
    public void deleteFolder(String path) throws DirectoryServiceException {
        // delete with folder true rejects simple links but still accepts complex links, so a
        // complex element can be removed here too.
        try{
            delete(path, true);
            String canonicalPath = new EntityName (path).getName ();
            m_notificationManager.notifyNamingEvent ( new FolderDeleteNotification( canonicalPath ) );

            m_auditRecords.add( new AuditRecord( AuditRecord.DELETE_FOLDER, canonicalPath, null, null ) );
        }
        catch( Exception e ) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }

    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#list(java.lang.String)
     */
    @Override
    public String[] list(String folderPath) throws DirectoryServiceException {
        try{
            return m_view.list(folderPath);
        }
        catch( Exception e ) {
            throw new DirectoryServiceException( e.toString(), e );
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.view.ILogicalNameSpace#getNameSpaceType(java.lang.String)
     */
    // 0: not found, 1: folder, 2: complex element, 3: simple element
    @Override
    public int getNameSpaceType(String path) {
        // Any exception while looking the path up also counts as not found; a non-folder element
        // is treated as an ILink.
        IViewElement element  = null;
        try{
            element = m_view.getElement(path);
        }
        catch( Exception e ) {
            return 0;
        }
        if( element == null )
            return 0;
        if( element instanceof IFolder )
            return 1;
        if( ((ILink)element).isComplex()  )
            return 2;

        return 3;

    }

    /**
     * The reverse mapping is removed first: all entries below a folder, the parent directory of a
     * complex link's storage name, or the single storage name of a simple link.
     */
    private void delete( String path, boolean folder  ) throws ConfigException, ViewException, DirectoryServiceException {

        IViewElement element = m_view.getElement(path);


        // For a folder every mapping under it is removed, including those of complex links inside
        // it.
        if( element instanceof IFolder ) {
            m_storageToLogical.deleteFromView( (IFolder)element );
        }
        else {
            String storageName = ((ILink)element).getLinkedObjectName();
            if( ((ILink)element).isComplex() ) {
                // A complex link points at a file inside its storage directory, so the directory
                // itself, the parent of that name, is unmapped.
                m_storageToLogical.delete( new EntityName( storageName ).getParentEntity() );
            }
            else {
                if( folder )
                    throw new ViewException(path + " is not a folder.");
                m_storageToLogical.delete( new EntityName( storageName ) );
            }
        }

        m_view.delete( path );
        m_viewIsDirty = true;
    }

    /**
     * The view entry is renamed, and the reverse map is then rewritten to newPath as given; a
     * folder is re-registered with all its contents, a link only with its own storage name.
     */
    @Override
    public void rename( String oldPath, String newPath) throws DirectoryServiceException{
        try{
            String canonicalOldPath = new EntityName ( oldPath ).getName ();
            String canonicalNewPath =  new EntityName ( newPath ).getName ();
            m_notificationManager.notifyNamingEvent (
                new RenameNotification( canonicalOldPath, canonicalNewPath ) );
            m_view.rename(oldPath,newPath);
            m_viewIsDirty = true;
            IViewElement renamedElement = m_view.getElement( newPath );
            // Folder renames are audited without a storage path, since many storage names may be
            // affected.
            if( renamedElement instanceof IFolder ) {
                m_storageToLogical.updateFromView( (IFolder)renamedElement,newPath );
                m_auditRecords.add( new AuditRecord( AuditRecord.RENAME, canonicalOldPath, canonicalNewPath, null ) );
            }
            else  {
                ILink link = (ILink)renamedElement;
                String storageName = link.getLinkedObjectName();
                // A complex link is mapped by its storage directory, the parent of the linked
                // name, the same way createElement registered it.
                if( link.isComplex() == false )
                    m_storageToLogical.setElement(new EntityName(storageName),newPath);
                else
                    m_storageToLogical.setComplex(new EntityName(storageName).getParentEntity(),
                                                  newPath);
                m_auditRecords.add( new AuditRecord( AuditRecord.RENAME, canonicalOldPath, canonicalNewPath,
                                                 storageName ) );
            }

        }
        catch( Exception e ) {
            throw new DirectoryServiceException( e.toString(), e );
        }
    }

    //get the directory corresponding to a logical path
    @Override
    public String folderToDirectory( String logical ) throws DirectoryServiceException {
        try {
            return logicalFolderToStorage( logical );
        }
        catch( Exception e ) {
            throw new DirectoryServiceException( e.toString(),e );
        }
    }

    /**
     * Resolves a logical folder to a storage directory; the root and plain folders give null,
     * since they have no directory of their own, and a simple link at any point throws.
     */
    private String logicalFolderToStorage(String logical) throws ViewException, ConfigException {
        IFolder currentFolder = m_view.getRootFolder();
        EntityName logicalE = new EntityName( logical );
        if( logicalE.isRoot())
            return null; //the logical root is mapped to null
        String[] nameComponents =logicalE.getNameComponents();
        for( int i = 0;i < nameComponents.length;i++ ) {
            IViewElement viewElement = currentFolder.getViewElement(nameComponents[i]);
            if( viewElement == null )
                throw new ViewException(logical + " was not found" );
            if( i + 1 == nameComponents.length ) {
                if( viewElement instanceof IFolder ) {
                        return null;
                }
                // if link -> trick
                ILink link = (ILink)viewElement;
                // A complex link at the end gives its storage directory: for a link to
                // "D/123/base" the result is "D/123".
                if( link.isComplex() )
                    return new EntityName(link.getLinkedObjectName()).getParent();
                throw new ViewException(logical + " is not a folder."  );
            }

            if( viewElement instanceof IFolder) {
                currentFolder = (IFolder)viewElement;
                continue;
            }

            // Inside a complex link the remaining components are appended unchanged: "/cfg/sub"
            // through link "cfg" to "D/123/base" gives "D/123/sub".
            ILink link = (ILink)viewElement;
            if( link.isComplex() ) {
                // no reason to loop , returns the current dir + the rest of the name components
                String subPath = "";
                for( int j = i + 1;j < nameComponents.length;j++ ) {
                    subPath += '/'+nameComponents[j];
                }
                return new EntityName(link.getLinkedObjectName()).getParent() + subPath;
            }
            throw new ViewException(logical + " is not a folder.");
        }
        throw new Error( "logical path "+ logical );

    }

    /**
     * Walks the view from the root one component at a time; folders are entered, a simple link
     * must be the last component, and a complex link ends the walk by mapping the rest into its
     * storage directory.
     */
    public static String logicalToStorage( IView view, String logical )
    throws ViewException, ConfigException, ElementInPathException {
        IFolder currentFolder = view.getRootFolder();
        EntityName logicalE = new EntityName( logical );
        String[] nameComponents =logicalE.getNameComponents();
        String searchedPath = "";
        // The root has no components and no storage name, so it is rejected here.
        if( nameComponents.length == 0 ) {
            throw new ViewException("Bad argument: storageFromLogical() or "+
                                    "logicalToStorage() was called with the '/' logical name."   );
        }

        for( int i = 0;i < nameComponents.length;i++ ) {
            IViewElement viewElement = currentFolder.getViewElement(nameComponents[i]);
            searchedPath += "/"+nameComponents[i];
            if( viewElement == null )
                throw new ViewException(logical + " was not found" );
            if( i + 1 == nameComponents.length ) {
                if( viewElement instanceof IFolder ) {
                    throw new ViewException(logical + " is a folder name"  );
                }

                ILink link = (ILink)viewElement;
                // Naming the complex link itself returns its storage directory, the parent of the
                // linked name.
                if( link.isComplex() )
                    return new EntityName(link.getLinkedObjectName()).getParent();
                else {
                    return link.getLinkedObjectName();
                }
            }

            if( viewElement instanceof IFolder) {
                currentFolder = (IFolder)viewElement;
                continue;
            }

            ILink link = (ILink)viewElement;
            if( link.isComplex() ) {
                // Build the resulting storage id
                String subPath = "";

                // For link "cfg" to "D/123/base", "/cfg/sub/x" becomes "D/123/sub/x".
                EntityName linkedObjectName = new EntityName(link.getLinkedObjectName());

                for( int j = i + 1;j < nameComponents.length;j++ ) {
                    String compName = nameComponents[j];
                    // A last component equal, ignoring case, to the one before it is replaced by
                    // the linked base name, so "/cfg/cfg" gives "D/123/base"; this matches the ID
                    // substitution in createElement.
                    if ((j + 1 == nameComponents.length) && (j > 0) &&
                            compName.equalsIgnoreCase(nameComponents[j - 1])) {
                        // last component
                        compName = linkedObjectName.getBaseName();
                    }

                    subPath += '/' + compName;
                }

                return linkedObjectName.getParent() + subPath;
            }
            // A simple link in the middle of the path means the path continues below an element;
            // the exception carries the path searched up to the link and the link's storage name.
            throw new ElementInPathException(logical + " is not a valid element name.",
                                             searchedPath,link.getLinkedObjectName() );
        }

        throw new Error( "logical path "+ logical );
    }
    public String getCaseSensitiveName( String logical ) throws ViewException, ConfigException {
    	return getCaseSensitiveName( logical, true);
    }
    /**
     * Rebuilds the path with each folder and link name as stored in the view, e.g. "/DOCS/a"
     * becomes "/Docs/a"; components below a complex link keep the case they were given.
     */
    public String getCaseSensitiveName( String logical, boolean alreadyAdded ) throws ViewException, ConfigException {
        IFolder currentFolder = m_view.getRootFolder();
        EntityName logicalE = new EntityName( logical );

        String[] nameComponents =logicalE.getNameComponents();
        String csLogicalName = "";

        for( int i = 0;i < nameComponents.length;i++ ) {
            IViewElement viewElement = null;
            // A lookup failure is fatal except when alreadyAdded is false and the failing
            // component is the last one, which is then kept as given.
            try {
                viewElement = currentFolder.getViewElement(nameComponents[i]);
            } catch( ViewException e ) {
            	// Not supposed to be found already
            	if (alreadyAdded) { throw e; }

            	// if last element can be added later
            	// for instance: when creating a new element in MExplorer
            	if ( !alreadyAdded && (i + 1 == nameComponents.length)) {
            		return csLogicalName+ '/' +nameComponents[i];
                } else {
                	throw e;
                }
            }
            if( viewElement == null ) {
                throw new ViewException(logical + " was not found" );
            }

            if( i + 1 == nameComponents.length ) {
                return csLogicalName+'/'+viewElement.getName();
            }

            if( viewElement instanceof IFolder) {
                currentFolder = (IFolder)viewElement;
                csLogicalName += '/' + viewElement.getName();
                continue;
            }

            // last two cases: complex or simple element

            ILink link = (ILink)viewElement;
            // Components below a complex link have no view entries, so the walk stops here.
            if( link.isComplex() ) {
                csLogicalName += '/' + viewElement.getName(); // put the case sensitive element

                // append the remaining name components
                for( int j = i + 1;j < nameComponents.length;j++ ) {
                    csLogicalName += '/' + nameComponents[j];
                }

                return csLogicalName;
            }

            throw new ViewException(logical + " is not a valid element name.");
        }

        // Only the root has no components; it is returned as given.
        if( logical.length() == 1 && logical.charAt(0) == '/')
            return logical;
        throw new Error( "logical path "+ logical );

    }


    //create a string with a hint with a postfix - can be used to create recovery names.
    public static String createHintID(String type, String postfix ) {
        // The suffix is lower-cased here too, so "doc" and "TXT" give the same key "doc_$$_txt"
        // that createTypeDirMap and createElement use.
        String hintID = type;
        if( postfix != null )
            hintID += HINT_SEPARATOR + postfix.toLowerCase();
        return hintID;
    }


    /**
     * Combines the current time in milliseconds with the shared counter, e.g. "<millis>_5"; the
     * counter goes back to 0 before it can reach Integer.MAX_VALUE.
     */
    String createUniqueID() {
        if( m_counter + 1 == Integer.MAX_VALUE)
            m_counter = 0;
        return System.currentTimeMillis() + "_"+m_counter++;
    }
    /**
     * Splits a hint key at the first separator; a key without one is all type and has a null
     * postfix.
     */
    private class HintID {
        String m_type;
        String m_postfix = null;

        HintID( String idString ) {
            int sepIndex = idString.indexOf( HINT_SEPARATOR );
            if( sepIndex == -1 )
                m_type = idString;
            else {
                m_type = idString.substring(0,sepIndex );
                m_postfix = idString.substring(sepIndex+HINT_SEPARATOR.length() );
            }
        }
    }

    /**
     * The replacer is given this instance and works with its current view and maps.
     */
    public NameReplacer createNameReplacer( boolean fromLogical ) {
                return   new NameReplacer( fromLogical, this );
    }

    /**
     * Set only through setNotConsistent and cleared by init and reset.
     */
    private boolean m_inconsistent;
    public void doNotify() {
            m_notificationManager.doNotify();
    }

    @Override
    public void subscribe (INamingListener listener) {
        m_notificationManager.subscribe ( listener );
    }

    @Override
    public void unsubscribe() {
        m_notificationManager.unsubscribe ();
    }

    /**
     * Queues naming notifications in call order and delivers them as one list to at most one
     * listener; subscribe replaces any earlier listener.
     */
    private final class NamingNotificationManager {
        INamingListener m_listener = null;
        ArrayList m_notifications = new ArrayList ();

        void reset() {
            m_notifications = new ArrayList();
        }

        /**
         * The listener gets the queued list itself, and reset then starts a new one; notifications
         * queued with no listener are dropped here all the same.
         */
        void doNotify() {
             if( m_listener != null && ! m_notifications.isEmpty() ){
                 m_listener.onNotifications ( m_notifications );
            }

            reset();
        }

        void notifyNamingEvent ( INamingNotification notification ) {
           //put this in the queue
           m_notifications.add ( notification );
       }

       /**
        * Appends in the given order after whatever is already queued.
        */
       void notifyNamingEvents ( ArrayList notifications ) {
               for(int i = 0; i < notifications.size (); i++) {
                   m_notifications.add ( notifications.get ( i ) );
               }
       }

       void subscribe (INamingListener listener) {
           m_listener = listener;
       }

       void unsubscribe() {
           m_listener = null;
       }
    }

    @Override
    public void defineFolderMetaAttribute(String attributeName)
    throws DirectoryServiceException {
        try {
            m_view.getFolderAttributeSetType().addAttributeName( attributeName );
            m_viewIsDirty = true;
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
    }

    @Override
    public void defineElementMetaAttribute(String attributeName)
    throws DirectoryServiceException {
        try {
            m_view.getLinkAttributeSetType().addAttributeName( attributeName );
            m_viewIsDirty = true;
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
    }

    @Override
    public void setMetaAttributes(String elementName, HashMap newAttributes)
    throws DirectoryServiceException {
        try {
            // The caller's map is cloned, so removing the identity keys does not change it; the
            // notification still carries the original map, identity keys included.
            HashMap newAttributesCopy = (HashMap) newAttributes.clone();

            // we are not allowing users to change the values of Identity attributes.
            newAttributesCopy.remove("_ELEMENT_IDENTITY");
            newAttributesCopy.remove("_FOLDER_NAME");
            newAttributesCopy.remove("_IS_COMPLEX");

            // A complex link takes the whole map at once, as its attributes are not an attribute
            // set.
            IViewElement element = m_view.getElement(elementName);
            // if ILink and complex, set the complex attributes (since they are not ATTSets).
            if ((element instanceof ILink) && ((ILink)element).isComplex()) {
                ((ILink)element).setComplexAttributes(newAttributesCopy);
            }   // otherwise, getAttributes from the element. (folders or simple link-elements)
            else {
                // For folders and simple links each value is set one by one, so values set before
                // a non-String value stay set when that value raises.
                for (Iterator iterator = newAttributesCopy.keySet().iterator();
                        iterator.hasNext();) {
                    String key = (String) iterator.next();
                    Object value = newAttributesCopy.get(key);
                    if (value instanceof String) {
                        element.getAttributes().setAttribute(key, (String) value);
                    }
                    else {
                        throw new DirectoryServiceException( "Only string attribute are supported " + key +
                                " type is " + value.getClass().getName());
                    }
                }

            }

            // Queued only after all attributes were applied without error.
            m_notificationManager.notifyNamingEvent(
                new MetaAttributesChangeNotification(elementName, newAttributes));

            m_viewIsDirty = true;
        }
        catch (ReadOnlyException e) {
            // A read-only attribute set is treated as an error, not as a directory service
            // exception.
            throw new Error(e.toString(), e);
        }
        catch (Exception other) {
            // Only the message of other exceptions is kept; the cause is not attached.
            throw new DirectoryServiceException(other.getMessage());
        }
    }

    @Override
    public String[] getDefinedFolderMetaAttributes( ) {
        return m_view.getFolderAttributeSetType().getAttributeNames();
    }

    @Override
    public String[] getDefinedElementMetaAttributes( ) {
        return m_view.getLinkAttributeSetType().getAttributeNames();
    }

    /**
     * Complex links return their complex attributes; folders and simple links return the map of
     * their attribute set.
     */
    @Override
    public HashMap getMetaAttributes(String elementName) throws DirectoryServiceException {
        try {
            IViewElement element = m_view.getElement(elementName);
            if ((element instanceof ILink) && ((ILink)element).isComplex()) {
                // return complex attributes of ILink element
                return ((ILink)element).getComplexAttributes();
            } else {
                //other wise, return attributes of ILink or IFolder
                return element.getAttributes().getAttributes();
            }
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage(), e);
        }
    }

    /**
     * Created by both init methods and cleared by storeUpdates and reset, so it holds the folder
     * and rename records since the last store.
     */
    private List m_auditRecords;

    /**
     * Returns the live list, which storeUpdates and reset clear in place.
     */
    public List getAuditRecords() {
        return m_auditRecords;
    }

    /**
     * Records one folder creation, folder deletion or rename: creations have no old path,
     * deletions no new path, and only link renames carry a storage path.
     */
    public class AuditRecord {
        public static final int CREATE_FOLDER = 1;
        public static final int DELETE_FOLDER = 2;
        public static final int RENAME        = 3;

        private int m_action      = 0;
        private String m_oldPath     = null;
        private String m_newPath     = null;
        private String m_storagePath = null;

        private AuditRecord ( int action, String oldPath, String newPath, String storagePath ) {
            m_action = action;
            m_oldPath = oldPath;
            m_newPath = newPath;
            m_storagePath = storagePath;
        }

        public int getAction() {
            return m_action;
        }

        public String getOldPath() {
            return m_oldPath;
        }

        public String getNewPath() {
            return m_newPath;
        }

        public String getStoragePath() {
            return m_storagePath;
        }

    }
}
