/*
 * Presents a hierarchy of folders and links stored in the attribute sets of one directory
 * configuration element. Under the top attribute set, the ROOT_FOLDER set nests one attribute set
 * per folder or link, keyed by the lowercased name, and each carries TYPE_ATTR and ORIGINAL_NAME,
 * plus the linked object name for links. Path operations parse the path with EntityName, then
 * either walk attribute sets directly (getElement, rename, lookupLink) or walk Folder objects from
 * the lazily built root folder (link, delete, createFolder). Only the configuration element is
 * serialized; on deserialization the cached attribute set is rebuilt and the root folder reset.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Class View encapsulates view functionality. It is the implementation of
 * IView interface. This class uses IDirElement to store configuration data.
 */
final public class View implements IView, Serializable 
{
    /**
     * Kept fixed; format changes are detected by the int that writeObject writes ahead of the
     * element and readObject checks.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The backing element and the only state written by writeObject; all queries and updates read
     * through it.
     */
    private IDirElement m_viewDirElemnt = null ;
    /**
     * Cached result of the element's getAttributes(); transient, so readObject fetches it again.
     */
    private transient IAttributeSet m_topAttributeSet = null ;
    /**
     * Built on first use by getRootFolder and cleared by readObject so it is rebuilt over the
     * fresh attribute set.
     */
    private transient Folder m_rootFolder = null ;

    public View( IDirElement viewDirElmnt)
    {
        // With a null element both fields stay null.
        if( viewDirElmnt == null ) {
            return ;
        }
        m_viewDirElemnt = viewDirElmnt;
        m_topAttributeSet = m_viewDirElemnt.getAttributes();
    }

    public IDirElement getConfigElement()
    {
        return m_viewDirElemnt ;
    }
    
    public IView getNextVersion( INextVersionToken token )
    {
        // getNextVersion is called on the Element implementation, so the element must be an
        // Element; the result is wrapped in a new View with its own cache.
        return new View( ((Element)m_viewDirElemnt).getNextVersion( token ) ) ;     
    }

    private void writeObject ( ObjectOutputStream s )
        throws IOException
    {
        // Format version 1; readObject throws ViewException for any other value before reading the
        // element.
        s.writeInt( 1 );
        s.writeObject( m_viewDirElemnt );
    }
    
    private void readObject ( ObjectInputStream s )
        throws IOException, ClassNotFoundException, ViewException
    {
        int version = s.readInt() ;
        if( version != 1 )
        {
            throw new ViewException( "Serialization version mismatch. Serialized object version: " + version + 
                                                            " class version: " + 1 );
        }
        m_viewDirElemnt = (IDirElement)s.readObject();  
        // Transient fields are not restored by default serialization, so the attribute set is read
        // again and the root folder is left to be rebuilt lazily.
        m_topAttributeSet = m_viewDirElemnt.getAttributes();
        m_rootFolder = null;
    }
    
    private void createRootFolder()
        throws AttributeSetTypeException, 
                ReadOnlyException,
                ConfigException
    {
        // The root Folder works over the top set under the ROOT_FOLDER name, with fresh folder and
        // link type lists.
        m_rootFolder = new Folder( m_topAttributeSet, getFolderAttributeSetType(), 
                                        getLinkAttributeSetType(), ViewConstants.ROOT_FOLDER );
        // Runs after m_rootFolder is assigned, so if it throws, the folder is still cached.
        setReadOnly();
    }

    public IElementIdentity getIdentity()
    {
        return m_viewDirElemnt.getIdentity();
    }

    public IFolder getRootFolder()
    {
        if( m_rootFolder == null )
        {
            // Failures are printed and swallowed: if the Folder constructor throws, null is
            // returned; if setReadOnly throws, the folder already built is returned.
            try{ createRootFolder(); }catch(Exception e){ System.out.println(e.getMessage());}
        }
        return m_rootFolder;
    }

    public boolean hasRootFolder()
    {
        return m_topAttributeSet.getAttribute( ViewConstants.ROOT_FOLDER ) != null;
    }

    public IAttributeSetType getFolderAttributeSetType()
    {
        // A new wrapper over the named list in the top set on every call; nothing is cached.
        return new ViewAttributesList( m_topAttributeSet, ViewConstants.FOLDER_ATTRIBUTESSETTYPE );
    }

    public IAttributeSetType getLinkAttributeSetType()
    {
        return new ViewAttributesList( m_topAttributeSet, ViewConstants.LINK_ATTRIBUTESSETTYPE );
    }

    /**
     * Collects the full path of every link whose linked object name equals the argument. For
     * example, a link with original name Q1 inside folder a, linked to the given name, yields
     * "/a/Q1".
     */
    public String[] lookupLink(String linkedObjectName)
    {
        ArrayList list = new ArrayList();

        // Scan tree
        IAttributeSet set = (IAttributeSet)m_topAttributeSet.getAttribute( ViewConstants.ROOT_FOLDER );
        traverseForLinks( set, list, "/", linkedObjectName ); 

        if( list.isEmpty() ){
            // An empty result returns the shared empty array rather than a new one.
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        return (String[])list.toArray( new String[list.size()] );
    }
    
    /**
     * Depth-first walk. fullName always ends in "/" and is extended with each folder's
     * ORIGINAL_NAME, not its lowercased key, so paths keep the stored case.
     */
    protected void traverseForLinks( IAttributeSet set, ArrayList list, String fullName, String linkedObjName )
    {
        HashMap map = set.getAttributes();
        String name;
        Object obj;
        Iterator i = map.keySet().iterator();
        while( i.hasNext() ) 
        {
            name = (String)i.next();
            obj = map.get( name );
            if( obj instanceof IAttributeSet )
            {
                // This could be either folder or link
                Integer type = (Integer)((IAttributeSet)obj).getAttribute( ViewConstants.TYPE_ATTR );
                // Only nested attribute sets are inspected; plain values such as the type or name
                // are skipped. A set is classified by comparing TYPE_ATTR by int value, and a set
                // of any other type is neither reported nor descended into.
                if( type.intValue() == ViewConstants.LINK_TYPE.intValue() )
                {
                    String linkedObject = (String)((IAttributeSet)obj).getAttribute( ViewConstants.ATTR_LINKOBJECT );
                    
                    // Exact, case-sensitive string comparison.
                    if( linkedObject.compareTo( linkedObjName ) == 0 ){
                        list.add( fullName + (String)((IAttributeSet)obj).getAttribute( ViewConstants.ORIGINAL_NAME ));
                    }
                }
                else if( type.intValue() == ViewConstants.FOLDER_TYPE.intValue()  )
                {
                    //Recursive call of the folder
                    traverseForLinks( (IAttributeSet)obj, list, 
                                        fullName + (String)((IAttributeSet)obj).getAttribute( ViewConstants.ORIGINAL_NAME ) + '/', linkedObjName );
                }
            }
        }
    }

    /**
     * Resolves the parent set, then the child by lowercased base name. The returned Folder or Link
     * is built over the parent set and base name rather than the child set, and any type other
     * than FOLDER_TYPE is treated as a link.
     */
    public IViewElement getElement( String name )
        throws ViewException, ConfigException
    {     
        EntityName entity = new EntityName( name );
		if( entity.isRoot() ) {
			return getRootFolder();
		}

        IAttributeSet parentSet = lookupForAttributeSet( entity.getParentComponents() );
        IAttributeSet elementSet = (IAttributeSet)parentSet.getAttribute( entity.getBaseName().toLowerCase() );
		// The exact-case fallback applies only when the MQ_UPGRADE system property is "true", for
		// entries stored under their original-case key.
		if( elementSet == null  && System.getProperty( "MQ_UPGRADE", "false" ).equals( "true" ) ) {
			// try to find by the original name
			elementSet = (IAttributeSet)parentSet.getAttribute( entity.getBaseName() );
		}
        
        if( elementSet == null ){
            throw new ViewException( "Element or folder " + name + " doesn't exist." ); 
        }
        
        Integer type = (Integer)elementSet.getAttribute( ViewConstants.TYPE_ATTR );
        if( type.intValue() == ViewConstants.FOLDER_TYPE.intValue() )
        {
            return new Folder( parentSet, getFolderAttributeSetType(), getLinkAttributeSetType(), 
                                                                                entity.getBaseName() );
        }
        else 
        {
            // This is link
            return new Link( parentSet, getLinkAttributeSetType(), entity.getBaseName(), 
                                (String)elementSet.getAttribute( ViewConstants.ATTR_LINKOBJECT ), false );
        }
    }
    
    /**
     * Copies the old subtree into a new set under the lowercased new base name, then deletes the
     * old key unless it is the key just written. For example, renaming "/a/Q1" to "/a/q1" gives
     * the same parent set object and the same lowercased base "q1", so nothing is deleted and only
     * ORIGINAL_NAME changes to "q1".
     */
    public void rename( String oldName, String newName ) 
        throws ViewException, ReadOnlyException, ConfigException
    {
        boolean useOriginalName = false;
        EntityName oldNameEntity = new EntityName( oldName );
        EntityName newNameEntity = new EntityName( newName );
        
        IAttributeSet setOld = lookupForAttributeSet( oldNameEntity.getParentComponents() );
        // A missing old element is rejected before anything is created under the new name.
        IAttributeSet oldComponent = (IAttributeSet)setOld.getAttribute( oldNameEntity.getBaseName().toLowerCase()  );
        if( oldComponent == null  && System.getProperty( "MQ_UPGRADE", "false" ).equals( "true" ) ) {
            // try to find by the original name
            oldComponent = (IAttributeSet)setOld.getAttribute( oldNameEntity.getBaseName()  );
            useOriginalName = true;
        }
        if( oldComponent == null ){
            throw new ViewException( "Element or folder " + oldName + " doesn't exist." );
        }
		
        // Resolved after the old element is found, so a missing new parent folder throws before
        // anything is created.
        IAttributeSet setNew = lookupForAttributeSet( newNameEntity.getParentComponents() );
        
        String newBase = newNameEntity.getBaseName().toLowerCase();
        String oldBase = oldNameEntity.getBaseName().toLowerCase();

		// The copy is made before the old key is deleted, so the source subtree is still present
		// while it is read.
		IAttributeSet newComponent = setNew.createAttributeSet( newBase );
        buildViewElementSet( oldComponent, newComponent );
        
        // The key is lowercased, but ORIGINAL_NAME keeps the new name's case, and lookupLink
        // builds its paths from that name.
        newComponent.setStringAttribute( ViewConstants.ORIGINAL_NAME, newNameEntity.getBaseName() );
        // setNew and setOld are compared by reference; a key found through the upgrade fallback is
        // always deleted, because the new key is the lowercased form, not the original-case one.
        if( useOriginalName || (setNew != setOld) || !newBase.equals( oldBase ) ) {
            if( useOriginalName ) {
                setOld.deleteAttribute( oldNameEntity.getBaseName() );
            }
            else {
                setOld.deleteAttribute( oldBase );
            }
        }
    }

    /**
     * Walks from the root folder set through each parent component and returns the set that holds
     * the base name.
     */
    private IAttributeSet lookupForAttributeSet( String[] nameParentComponents )
        throws ViewException
    {
        IAttributeSet set = (IAttributeSet)m_topAttributeSet.getAttribute( ViewConstants.ROOT_FOLDER );
        IAttributeSet previousSet = null;
        
        // An empty component array returns the root folder set. A missing folder is found on the
        // next pass, so the error names the previous component; a missing last component is
        // reported after the loop.
        for( int i = 0; i < nameParentComponents.length; i++ ) {
            if( set == null ) {
                throw new ViewException( "Folder " + nameParentComponents[i-1] + " doesn't exist." );
            }
            
			previousSet = set;
            // Keys are lowercased, matching the lowercase keys that rename writes.
            set = (IAttributeSet)set.getAttribute( nameParentComponents[i].toLowerCase() );
			if( set == null  && System.getProperty( "MQ_UPGRADE", "false" ).equals( "true" ) ) {
				// try to find by the original name
			    set = (IAttributeSet)previousSet.getAttribute( nameParentComponents[i] );
			}
			
        }
        if( set == null && nameParentComponents.length > 0 ) {
            throw new ViewException( "Folder " + nameParentComponents[nameParentComponents.length-1] + " doesn't exist." );
        }
        return set;
    }

    /**
     * Recursive deep copy of nested sets, string lists, and Integer, String and Boolean values;
     * values of any other type are not copied.
     */
    private void buildViewElementSet( IAttributeSet oldSet, IAttributeSet newSet )
        throws ReadOnlyException, ConfigException, AttributeSetTypeException
    {
        HashMap map = oldSet.getAttributes();
        String name;
        Object obj;
        Iterator i = map.keySet().iterator();
        while( i.hasNext() ) 
        {
            name = (String)i.next();
            obj = map.get( name );
			
            if( obj instanceof IAttributeSet )
            {
                IAttributeSet set = newSet.createAttributeSet( name );
                buildViewElementSet( (IAttributeSet)obj, set );
            }
            else if( obj instanceof IAttributeList )
            {
                IAttributeList list = newSet.createAttributeList( name );
                addListItems( ((IAttributeList)obj).getItems(), list );
            }
            else if( obj instanceof Integer )
            {
                newSet.setIntegerAttribute( name, (Integer)obj );
            }
            else if( obj instanceof String )
            {
				newSet.setStringAttribute( name, (String)obj );
            }
            else if( obj instanceof Boolean )
            {
                newSet.setBooleanAttribute( name, (Boolean)obj );
            }
        }
    }
    
    /**
     * Every item is cast to String, so a list holding any other item type makes the copy throw
     * ClassCastException.
     */
    private void addListItems( ArrayList items, IAttributeList newList ) 
        throws ReadOnlyException
    {
        for( int i = 0; i < items.size(); i++ ){
            newList.addStringItem( (String)items.get(i) );
        }
    }
    
    /**
     * A trailing Boolean in the folder type list marks both type lists as already read-only, so
     * later root folder creations append nothing. Only the folder list is checked; the marker is
     * added to the folder and link lists together.
     */
    private void setReadOnly()
        throws ReadOnlyException
    {
        // Check if set can be readonly
        IAttributeList folderAttrs = 
            (IAttributeList)m_topAttributeSet.getAttribute( ViewConstants.FOLDER_ATTRIBUTESSETTYPE );
        if( folderAttrs.getCount() > 0 && 
                folderAttrs.getItem( folderAttrs.getCount()-1 ) instanceof Boolean ){
            return;
        }
        folderAttrs.addBooleanItem( new Boolean(true) );
        IAttributeList linkAttrs = 
            (IAttributeList)m_topAttributeSet.getAttribute( ViewConstants.LINK_ATTRIBUTESSETTYPE );
        linkAttrs.addBooleanItem( new Boolean(true) );
    }
    
    public IDeltaView doneUpdate() throws ReadOnlyException
    {
        // A null delta from the element is passed on as null rather than as an empty DeltaView.
        IBasicElement delta = m_viewDirElemnt.doneUpdate();
        if( delta == null ){
            return null; 
        }
        return new DeltaView( delta );
    }

    public boolean isDirty()
    {
        return m_viewDirElemnt.isDirty();
    }
    
    /**
     * Validation is done only by the EntityName constructor, whose ConfigException propagates; the
     * built object is discarded.
     */
    public static void validateFullName( String name ) throws ConfigException
    {
        // Validate full name is valid
        new EntityName( name );
    }

    /**
     * A view is valid only if its identity type is "_MFview", its top set holds a root folder, and
     * every nested value passes validate.
     */
    public static boolean validateView( IDirElement viewElement )
    {
        boolean result = true;
        
        // Check type
        if( viewElement.getIdentity().getType().compareTo( "_MFview" ) != 0 ){
            return false;
        }
        
        IAttributeSet top = viewElement.getAttributes();
        if( !isRootFolder(top) ){
            return false;
        }
        return validate( top.getAttributes(), result );
    }
    
    private static boolean isRootFolder( IAttributeSet top )
    {
        if( top.getAttribute(ViewConstants.ROOT_FOLDER) == null ){
            return false;
        }
        return true;
    }
    
    /**
     * Once result is false, every later call returns false at once, and the other branches only
     * ever set false, so a failure in a nested set is never undone by later entries.
     */
    private static boolean validate( Object collection, boolean resultInput )
    {
        boolean result = resultInput;
        
        if( !result ){
            return false;
        }
            
        Object item = null;
        // In lists, Long, Integer, BigDecimal, byte[] and Reference items fail. Booleans pass,
        // which admits the read-only marker that setReadOnly appends.
        if( collection instanceof ArrayList )
        {
            for( int i = 0; i < ((ArrayList)collection).size(); i++ )
            {
                item = ((ArrayList)collection).get(i);
                if( ( item instanceof Long ) || ( item instanceof Integer ) || 
                    ( item instanceof BigDecimal ) || ( item instanceof byte[] ) ||
                    ( item instanceof Reference ) )
                {
                    result = false;
                    break;
                }
            }
        }
        else if( collection instanceof HashMap )
        {
            // In sets, lists are allowed only under the folder type, link type and values names,
            // and are checked item by item. Nested sets are checked recursively, Strings always
            // pass, and Long, Boolean, BigDecimal, byte[] and Reference values fail.
            String name;
            Set set = ((HashMap)collection).keySet();
            Iterator i = set.iterator();
            while( i.hasNext() ) 
            {
                name = (String) i.next();
                item = ((HashMap)collection).get( name );
                if( item instanceof IAttributeList )
                {
                    // Special case for folder or link
                    if ( (name.compareTo( ViewConstants.FOLDER_ATTRIBUTESSETTYPE ) != 0) &&
                        (name.compareTo( ViewConstants.LINK_ATTRIBUTESSETTYPE ) != 0)  &&
                        (name.compareTo( ViewConstants.ATTRS_VALUES ) != 0) ) 
                    {
                        result = false;
                        break;
                    }
                    result = validate( ((IAttributeList)item).getItems(), result );
                }
                else if( item instanceof IAttributeSet )
                {
                    result = validate( ((IAttributeSet)item).getAttributes(), result );
                }
                // Only the type attribute may hold an Integer
                else if( item instanceof Integer )
                {
                	if( name.compareTo( ViewConstants.TYPE_ATTR ) != 0 )
                	{
                	    result = false;
                	    break;
                	}                    
                }
                else if( (item instanceof Long) || (item instanceof Boolean) || (item instanceof BigDecimal) ||
                            (item instanceof byte[]) || (item instanceof Reference) )
                {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }
    
    /**
     * Rejects the root, then delegates to the parent Folder. A parent path running through a
     * complex link gives a null parent, and then a complex link request throws while a plain one
     * is silently ignored.
     */
    public void link( String name, String linkedObjectName, boolean complex )
        throws ConfigException, ViewException
    {
        EntityName nameE = new EntityName( name );
        if( nameE.isRoot() ){
            throw new ViewException( "Cannot create link to the root" );
        }
        
        IFolder parentFolder = getParentFolder( nameE );
        if( parentFolder == null ){
            if( complex ) {
                // Nested complex links are rejected
                throw new ViewException( "Nested complexs configurations are not supported." );
            }
            
            return;
        }
        
        parentFolder.link( nameE.getBaseName(), linkedObjectName, complex );
    }        

    /**
     * Requests under a complex link are ignored; otherwise the element must exist before the
     * parent Folder deletes it by base name.
     */
    public void delete( String name ) throws ConfigException, ViewException
    {
        EntityName nameE = new EntityName( name );
        if( nameE.isRoot() ){
            throw new ViewException( "Cannot delete the root" );
        }
        
        IFolder parentFolder = getParentFolder( nameE );
        if( parentFolder == null ) {
            return;
        }
        
        IViewElement viewElement = parentFolder.getViewElement( nameE.getBaseName() );
        if( viewElement == null ){
            throw new ViewException( nameE.getName() + " does not exist." );
        }
        
        ((Folder)parentFolder).deleteViewElement( nameE.getBaseName() );
    }

    public void createFolder( String path )
        throws ViewException, ReadOnlyException, ConfigException
    {
        EntityName pathE = new EntityName( path );
        if( pathE.isRoot() ) {
            throw new ViewException( "Cannot delete the root" );
        }
        
        IFolder parentFolder = getParentFolder( pathE );
        if( parentFolder == null ){
            return;
        }
        parentFolder.createFolder( pathE.getBaseName() );
    }

    /**
     * Walks Folder objects from the root folder through every component but the last. For "/a/b/c"
     * it visits a and b and returns folder b.
     */
    private IFolder getParentFolder( EntityName nameE )
        throws ConfigException, ViewException
    {   
        IFolder parentFolder = getRootFolder();
        
        String[] nameComponents = nameE.getNameComponents();
        
        for( int i = 0; i < nameComponents.length-1; i++ ){

            IViewElement viewElement = parentFolder.getViewElement( nameComponents[i] );
            if( viewElement == null ){
                throw new ViewException( nameE.getParent() + " does not exist." );
            }

            // A complex link along the path ends the walk with null, and callers treat null as a
            // request to ignore.
            if( (viewElement instanceof ILink) && ((ILink)viewElement).isComplex() ){
                // If parent is complex link, ignore request
                return null; 
            }
            
            if( !(viewElement instanceof IFolder) ){
                throw new ViewException( nameE.getParent() + " is not a folder." );
            }

            parentFolder = (IFolder)viewElement;
        }
        return parentFolder;
    }

    /**
     * The root path is served from the cached root folder; any other path is resolved through
     * getElement and must name a folder.
     */
    public String[] list( String folderPath )
        throws ViewException, ConfigException
    {
        IFolder folder = null;
        if( new EntityName(folderPath).isRoot() )
        {
            folder = getRootFolder();
        }
        else {
            folder = (IFolder)getElement( folderPath );
        }
        return folder.list();
    }
}
