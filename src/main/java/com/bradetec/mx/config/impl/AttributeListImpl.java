/*
 * Holds an ordered list of configuration attribute values behind the java.util List API, adding
 * validation, ownership tracking and change notification. Every insertion or replacement goes
 * through add(int, Object) or set. Those methods validate the value with
 * Util.validateAttributeValue, record nested maps, lists and ConfigReference values in tracking
 * sets, give them this list's owner and parent, and mark the owning config element modified.
 * Removals undo that registration. Reads through get turn stored references into config elements,
 * while _get returns the raw stored value. Path-based methods read the first path component as an
 * integer index and recurse into nested maps and lists; the list can also be converted to and from
 * a data-store attribute list, rendered as indented text, or written as XML.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Overrides the ArrayList mutators and readers so that List callers, including addAll, clear and
 * indexOf, still pass through validation, ownership bookkeeping and reference resolution;
 * retainAll is refused outright.
 */
public class AttributeListImpl extends ArrayList implements IAttributeList {

    /**
     * Identity token behind equals and hashCode. Each instance and each clone gets a fresh one, so
     * two lists are equal only when they share this object, whatever their contents.
     */
    protected Object                   m_identity          = new Object();
    /**
     * Config element that owns this list; while set, every change calls its setModified, and
     * setOwner pushes it down to nested maps, lists and references.
     */
    protected IConfigElement           m_owner             = null;
    /**
     * Enclosing map or list, or null for a root; getAttributeName walks up through it to build
     * this list's path.
     */
    protected Object                   m_parent            = null;
    /**
     * Key under which a map parent holds this list; getAttributeName locates a list parent's child
     * by index instead, so this value is not used there.
     */
    protected String                   m_attributeName     = null;
    /**
     * Nested lists held as elements, recorded so ownership changes, validateComplete and
     * getSubElements can reach them; membership relies on the identity-based equals and hashCode.
     */
    protected HashSet                  m_lists             = new HashSet();
    /**
     * Nested maps held as elements, tracked for the same reasons as m_lists.
     */
    protected HashSet                  m_maps              = new HashSet();
    /**
     * ConfigReference elements, stored with the reference as both key and value, so that setOwner
     * and getSubElements can reach every referenced element.
     */
    protected IdentityHashMap          m_refs              = new IdentityHashMap();
    /**
     * Description of what this list may contain. When null, createAttributeMap and
     * createAttributeList skip their checks, validateComplete does nothing and toXML returns null.
     */
    protected IAttributeDescription    m_attrDescription   = null;
    /**
     * Server passed to value validation, to untyped nested collections and to the identity-only
     * beans built when a reference cannot be read.
     */
    protected ConfigServer              m_configServer      = null;

    
    /**
     * Creates an untyped, empty list bound to the given server.
     */
    protected AttributeListImpl( ConfigServer configServer ) throws ConfigServiceRuntimeException {
        m_configServer = configServer;
    }
    
    protected AttributeListImpl( IAttributeDescription attrDescription ) throws ConfigServiceRuntimeException {
        m_attrDescription = attrDescription;
        // The server is taken from the description, which must therefore be an
        // AttributeDescriptionImpl or the cast fails.
        m_configServer = ( ( AttributeDescriptionImpl )attrDescription ).m_configServer;
    }
    
	protected AttributeListImpl( com.bradetec.mf.common.config.IAttributeList dsList, 
                                  ConfigServer configServer ) throws ConfigServiceRuntimeException {
        // Untyped variant: loads the data-store items with no description.
        this( dsList, null, configServer );
    }


    /** call this with all the attributes from the incoming ds list */
	protected AttributeListImpl( com.bradetec.mf.common.config.IAttributeList dsList, 
                                  IAttributeDescription attrDescription,
                                  ConfigServer configServer ) 
                                  throws ConfigServiceRuntimeException  
	{
        m_attrDescription = attrDescription;
        m_configServer = configServer;
        // Each item goes through add(int, Object), so loading validates every value and registers
        // nested maps, lists and references exactly as a normal insertion does; a failing item
        // surfaces as ConfigServiceRuntimeException.
        int nCount = dsList.getCount();
        for( int i = 0; i < nCount; i++ ) {
            this.add( i, dsList.getItem( i ) );
        }
	}


    /** copies all the attributes of this list into the given ds list */
	public void toDSAttributeList( com.bradetec.mf.common.config.IAttributeList dsList ) 
                                  throws ConfigAttributeException 
	{
        // Reads with _get so ConfigReference values are written as references rather than as
        // resolved elements.
        int nCount = size();
        for( int i = 0; i < nCount; i++ ) {
            addDSListItem( this._get( i ), dsList );
        }
	}
    

    private void addDSListItem( Object o, com.bradetec.mf.common.config.IAttributeList dsList ) 
                              throws ConfigAttributeException 
    {
        try {
            // Dispatches on the runtime type. Nested maps and lists get a fresh data-store set or
            // list item and fill it recursively, scalar types map to the matching typed item, and
            // a reference is written by its element name. A value of any other type is skipped
            // without error.
            if( o instanceof IAttributeMap ) {
                ( ( AttributeMapImpl )o ).toAttributeSet( dsList.addNewAttributeSetItem() );
            } else if( o instanceof IAttributeList ) {
                ( ( AttributeListImpl )o ).toDSAttributeList( dsList.addNewAttributeListItem() );
            } else if( o instanceof String ) {
                dsList.addStringItem( ( String )o );
            } else if (o instanceof Integer) {
            	dsList.addIntegerItem((Integer)o);
            } else if (o instanceof Long) {
            	dsList.addLongItem((Long)o);
            } else if (o instanceof BigDecimal) {
            	dsList.addDecimalItem((BigDecimal)o);
            } else if (o instanceof Date) {
            	dsList.addDateItem((Date)o);
            } else  if( o instanceof Boolean ) {
                dsList.addBooleanItem( ((Boolean)o) );
            } else if( o instanceof ConfigReference ) {
                Reference ref = new Reference( ((ConfigReference)o).getElementName() );
                dsList.addReferenceItem( ref );
            } else if( o instanceof byte[] ) {
                dsList.addBytesItem( ( byte[] )o );
            }
        } catch( Exception e ) {
            // Any failure, whether from the data-store list or from a nested conversion, is
            // reported as a ConfigAttributeException on this list's path.
            throw new ConfigAttributeException( getAttributeName().append( String.valueOf( size() ) ), "al-add-ds-list-item-failed", e );
        }
    }
    

    public Object clone() throws ConfigServiceRuntimeException {
        // The clone keeps the same server as this list.
        return clone( m_configServer );
    }
    
    
    protected Object clone( ConfigServer configServer ) throws ConfigServiceRuntimeException {
        // ArrayList.clone copies the element array and every field value, so the tracking fields
        // still point at this list's sets until they are replaced below.
        AttributeListImpl newList = ( AttributeListImpl )super.clone();

        newList.m_configServer = configServer;
        
        // clear these out because the clone is not owned yet
        newList.m_identity = new Object();
        // A null owner also means the set calls below mark no config element modified.
        newList.m_owner = null;
        newList.m_lists = new HashSet();
        newList.m_maps = new HashSet();
        newList.m_refs = new IdentityHashMap();
    
        // Each element is rewritten through set, so it is validated against the clone's server and
        // recorded in the clone's new tracking sets with the clone as parent.
        int nCount = this.size();    
        for( int i = 0; i < nCount; i++ ) {
            newList.set( i, this._get( i ) );
        }
        
        return newList;
    }


    public void validateComplete() throws ConfigAttributeException {

        // Untyped lists have nothing to check against, so validation is skipped entirely,
        // including for nested collections.
        if( m_attrDescription != null ) {
            Object value = null;

            // validate all map based collections first            
            Iterator mapIter = m_maps.iterator();
            IAttributeMap map;
            Long longVal;
            while( mapIter.hasNext() ) {
                map = ( IAttributeMap )mapIter.next();
                map.validateComplete();
            }
    
    
            // validate all list based collections
            Iterator listIter = m_lists.iterator();
            IAttributeList list;
            while( listIter.hasNext() ) {
                list = ( IAttributeList )listIter.next();
                list.validateComplete();
            }
    
    
            // get iterator for the names of the available attributes of this list  
            // there should only be one: the type of list         
            Iterator i = m_attrDescription.getAttributeDescriptionNames().iterator(); 
            // A description with no member names cannot say what the list holds, so this is
            // reported as an invalid config type.
            if( !i.hasNext() ) {
                throw new ConfigAttributeException( getAttributeName(), 
                                                    "al-validate-complete-invalid-config-type" ); 
            }
            
            // Only the first described name is used; its description carries the occurrence
            // limits.
            String name = ( String )i.next();
            IAttributeDescription attrDescription = m_attrDescription.getAttributeDescription( name );    
            
            // validate the number of entries in this list 
            // against what is specified for this list in the description
            value = attrDescription.getProperty( "mx.config.minOccurs" );
            // A limit applies only when it is stored as a Long; a missing property or any other
            // type means no limit. Example: minOccurs 2 with one element throws
            // al-validate-complete-min-entries with arguments 1 and 2.
            if( ( value != null ) && ( value instanceof Long ) ) {
                longVal = ( Long )value;
                if( size() < longVal.longValue() ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                                        "al-validate-complete-min-entries", 
                                                        new Object[] { new Integer( size() ), longVal } ); 
                }
            }

            value = attrDescription.getProperty( "mx.config.maxOccurs" );
            if( ( value != null ) && ( value instanceof Long ) ) {
                longVal = ( Long )value;
                // LENGTH_UNBOUNDED switches off the upper limit; otherwise, with maxOccurs 3, a
                // list of four entries fails.
                if( !value.equals( IAttributeDescription.LENGTH_UNBOUNDED ) 
                && ( size() > longVal.longValue() ) ) 
                {
                    throw new ConfigAttributeException( getAttributeName(), 
                                                        "al-validate-complete-max-entries", 
                                                        new Object[] { new Integer( size() ), longVal } ); 
                }
            }
        }            
    }
    

    public void addAttribute( Object attribute ) throws ConfigAttributeException {
        try {
            // add reports failures as a ConfigServiceRuntimeException wrapping a
            // ConfigAttributeException, because an override of List.add cannot declare a checked
            // exception; this unwraps it back to the checked type this method declares.
            this.add( attribute );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }


    public void addAttribute( int index, Object attribute ) throws ConfigAttributeException {
        try {
            this.add( index, attribute );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }


    public void setAttribute( int index, Object attribute ) throws ConfigAttributeException {
        try {
            this.set( index, attribute );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }
    

    public void setAttribute( IConfigPath attrPath, Object attribute ) 
                             throws ConfigAttributeException 
    {
        try {
            int nSize = attrPath.size();
    
            // Path components are read from the front: the first must be a decimal index into this
            // list, and the rest is handed to the nested collection at that index.
            switch( nSize ) {
                case 0: // nothing to set
                    return;
    
                case 1:
                    int nIndex = 0;
                    try {
                        // Example: components ["2"] replace element 2, while a non-numeric first
                        // component is reported as an invalid index.
                        nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                    } catch( NumberFormatException nfe ) {
                        throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                            "al-set-attr-cp-invalid-index",
                                                            new Object[] { attrPath.getFirstComponent(), getAttributeName() } );
                    }
                    setAttribute( nIndex, attribute );
                    return;
                
                default:
                    nIndex = 0;
                    try {
                        nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                    } catch( NumberFormatException nfe ) {
                        throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                            "al-set-attr-cp-invalid-index",
                                                            new Object[] { attrPath.getFirstComponent(), getAttributeName() } );
                    }
                    
                    // get resolves references, so an element holding a reference is handled as the
                    // referenced element and is rejected unless that element is a map or list.
                    Object value = getAttribute( nIndex );
                    if( value != null ) {
                        // Example: components ["2", "port"] look up element 2 and set "port"
                        // inside it, using the path without its first component.
                        if( value instanceof IAttributeMap ) 
                        {
                            ( ( AttributeMapImpl )value ).setAttribute( attrPath.subPath( 1 ), attribute );
                        } 
                        else if( value instanceof IAttributeList ) 
                        {
                            ( ( AttributeListImpl )value ).setAttribute( attrPath.subPath( 1 ), attribute );
                        } 
                        else    // have a component that isn't an IAttributeMap or IAttributeList 
                        {
                            throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                                "al-set-attr-cp-path-cmpnt-not-collection", 
                                                                new Object[] { getAttributeName().append( attrPath.getFirstComponent() ) } );
                        }
                    } else  {
                        throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                            "al-set-attr-cp-path-cmpnt-does-not-exist", 
                                                            new Object[] { getAttributeName().append( attrPath.getFirstComponent() ) } );
                    }
            }
        } catch( ConfigAttributeException cae ) {
            // Typed failures pass through unchanged. Anything else, such as an out-of-range index
            // on a multi-component path raised from get, is wrapped as al-set-attr-cp-failed.
            throw cae;
        } catch( Exception e ) {
            throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                "al-set-attr-cp-failed", 
                                                new Object[] { getAttributeName().append( attrPath.getFirstComponent() ) }, 
                                                e );
        }
    }
    

    public Object getAttribute( int index ) {
        // Returns the resolved value, so references come back as config elements.
        return get( index );
    }
    
    
    public IAttributeMetaData getAttributeMetaData( int index ) {
        IAttributeMetaData metaData = null;
        
        // The index is not consulted: every element of a list reports the same origin, chosen by
        // whether the parent is a prototype.
        if( m_parent instanceof IConfigPrototype) {
            metaData = AttributeMetaData.s_isFromPrototype;
        } else {
            metaData = AttributeMetaData.s_isFromConfigBean;
        }

        return metaData;
    }
    
    
    public Object getAttribute( IConfigPath attrPath ) {
        int nSize = attrPath.size();

        // Unlike setAttribute, a bad path shape never throws here: an empty path, a non-numeric
        // index or an intermediate value that is not a collection all give null. An out-of-range
        // index still throws from get.
        switch( nSize ) {
            case 0: // nothing to get
                return null;

            case 1:
                int nIndex = 0;
                try {
                    nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                } catch( NumberFormatException nfe ) {
                    return null;
                }
                return getAttribute( nIndex );
            
            default:
                nIndex = 0;
                try {
                    nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                } catch( NumberFormatException nfe ) {
                    return null;
                }
                
                Object value = getAttribute( nIndex );
                if( value != null ) {
                    if( value instanceof IAttributeMap ) 
                    {
                        return ( ( AttributeMapImpl )value ).getAttribute( attrPath.subPath( 1 ) );
                    } 
                    else if( value instanceof IAttributeList ) 
                    {
                        return ( ( AttributeListImpl )value ).getAttribute( attrPath.subPath( 1 ) );
                    } 
                }
                
                return null;
        }
    }

    
    public IAttributeMetaData getAttributeMetaData( IConfigPath attrPath ) {
        
        IAttributeMetaData metaData = null;
        int nSize = attrPath.size();

        switch( nSize ) {
            case 0: // nothing to look up
                break;

            case 1:
                int nIndex = 0;
                try {
                    // With one component the first and last are the same, so this is the index
                    // into this list.
                    nIndex = Integer.parseInt( attrPath.getLastComponent() );
                } catch( NumberFormatException nfe ) {
                    break;
                }
                metaData = getAttributeMetaData( nIndex );
                break;
            
            default:
                // find our parent and return its attr meta data
                Object value = getAttribute( attrPath.subPath( 0, attrPath.size() - 1 ) );
                if( ( value != null ) ) {
                    if( value instanceof IAttributeMap ) 
                    {
                        metaData = ( ( AttributeMapImpl )value ).getAttributeMetaData( attrPath.getLastComponent() );
                    } 
                    else if( value instanceof IAttributeList ) 
                    {
                        nIndex = 0;
                        try {
                            nIndex = Integer.parseInt( attrPath.getLastComponent() );
                        } catch( NumberFormatException nfe ) {
                            break;
                        }
                        
                        metaData = ( ( AttributeListImpl )value ).getAttributeMetaData( nIndex );
                    }
                }
            break;
        }

		return metaData;        
    }

    
    public Object removeAttribute( int index ) throws ConfigAttributeException {
        try {
            return this.remove( index );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }

    
    public Object removeAttribute( IConfigPath attrPath ) throws ConfigAttributeException {
        try {
            int nSize = attrPath.size();
    
            switch( nSize ) {
                case 0: // nothing to remove
                    return null;
    
                case 1:
                    int nIndex = 0;
                    try {
                        nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                    } catch( NumberFormatException nfe ) {
                        throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                            "al-remove-attr-cp-invalid-index",
                                                            new Object[] { attrPath.getFirstComponent(), getAttributeName() } );
                    }
                    return removeAttribute( nIndex );
                
                default:
                    nIndex = 0;
                    try {
                        nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                    } catch( NumberFormatException nfe ) {
                        throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                            "al-remove-attr-cp-invalid-index",
                                                            new Object[] { attrPath.getFirstComponent(), getAttributeName() } );
                    }
                    
                    // Reads through get, so a reference resolves to its config element; a non-null
                    // value that is neither map nor list falls through to return null without
                    // removing anything.
                    Object value = get( nIndex );
                    if( value != null ) {
                        if( value instanceof IAttributeMap ) 
                        {
                            return ( ( AttributeMapImpl )value ).removeAttribute( attrPath.subPath( 1 ) );
                        } 
                        else if( value instanceof IAttributeList ) 
                        {
                            return ( ( AttributeListImpl )value ).removeAttribute( attrPath.subPath( 1 ) );
                        } 
                    } 
                    else
                    {
                        throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                            "al-remove-attr-cp-path-cmpnt-does-not-exist", 
                                                            new Object[] { getAttributeName().append( attrPath.getFirstComponent() ) } );
                    }
            }
            
            return null;
        } catch( ConfigAttributeException cae ) {
            throw cae;
        } catch( Exception e ) {
            throw new ConfigAttributeException( getAttributeName().append( attrPath ), 
                                                "al-remove-attr-cp-failed", 
                                                new Object[] { getAttributeName().append( attrPath.getFirstComponent() ) }, 
                                                e );
        }
    }


    public boolean removeAttribute( Object attribute ) throws ConfigAttributeException {
        try {
            // Matching is done by indexOf against resolved values, and only the first match is
            // removed.
            return this.remove( attribute );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }


    public void addAttributes( IAttributeList attributes ) throws ConfigAttributeException {
        try {
            // Elements are added one at a time through add, so a failure part-way leaves the
            // earlier elements inserted.
            this.addAll( attributes );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }

    
    public void addAttributes( int index, IAttributeList attributes ) throws ConfigAttributeException {
        try {
            this.addAll( index, attributes );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }


    public boolean removeAttributes( IAttributeList attributes ) 
                                        throws ConfigAttributeException 
    {
        try {
            return this.removeAll( attributes );
        } catch( ConfigServiceRuntimeException e ) {
            throw ( ConfigAttributeException )e.getLinkedException();
        }
    }


    public IAttributeDescription getAttributeDescription() {
        return m_attrDescription;
    }


    public IAttributeMap createAttributeMap( String attrName ) throws ConfigAttributeException {
        try {
            // Only typed lists check the name: it must be non-null, described by this list's
            // description and typed as IAttributeMap. The new map is returned unattached, and the
            // caller still has to add it.
            if( m_attrDescription != null ) {
                
                if( attrName == null ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                            "al-create-am-is-null", new Object[] { attrName } );
                }

                IAttributeDescription attrDescription = m_attrDescription.getAttributeDescription( attrName );
                if( attrDescription == null ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                            "al-create-am-not-defined", new Object[] { attrName } );
                }
        
                if( attrDescription.getType() != IAttributeMap.class ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                            "al-create-am-not-map", new Object[] { attrName } );
                }
        
                return new AttributeMapImpl( attrDescription );
            }
            
            // Untyped lists create an untyped map on the same server and ignore attrName.
            return new AttributeMapImpl( m_configServer );
        } catch( ConfigAttributeException cae ) {
            throw cae;
        } catch( Exception e ) {
            throw new ConfigAttributeException( getAttributeName(), "al-create-am-failed", new Object[] { attrName }, e );
        }
    }


    public IAttributeList createAttributeList( String attrName ) throws ConfigAttributeException {
        try {
            // Same checks as createAttributeMap except that the type must be IAttributeList; the
            // new list is likewise not added.
            if( m_attrDescription != null ) {
                if( attrName == null ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                            "al-create-al-is-null", new Object[] { attrName } );
                }
        
                IAttributeDescription attrDescription = m_attrDescription.getAttributeDescription( attrName );
                if( attrDescription == null ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                            "al-create-al-not-defined", new Object[] { attrName } );
                }
        
                if( attrDescription.getType() != IAttributeList.class ) {
                    throw new ConfigAttributeException( getAttributeName(), 
                                            "al-create-al-not-list", new Object[] { attrName } );
                }
        
                return new AttributeListImpl( attrDescription );
            }
            
            return new AttributeListImpl( m_configServer );
        } catch( ConfigAttributeException cae ) {
            throw cae;
        } catch( Exception e ) {
            throw new ConfigAttributeException( getAttributeName(), "al-create-al-failed", new Object[] { attrName }, e );
        }
    }
    

    public void add( int index, Object obj ) throws ConfigServiceRuntimeException {
        try {
            // The value is validated under this list's path with the target index appended, and
            // the validated value, not obj, is what gets stored.
            Object newValue = Util.validateAttributeValue( getAttributeName().append( String.valueOf( index ) ), 
                                                                                              obj, 
                                                                                              m_configServer, 
                                                                                              m_attrDescription );
            // Ownership is set before insertion, so a nested collection already knows its owner
            // and parent when it lands in the list.
            setOwnership( newValue );
            super.add( index, newValue );
            if( m_owner != null ) {
                ( ( ConfigElementImpl )m_owner ).setModified();
            }
        } catch( ConfigAttributeException cae ) {
            // Wrapped in an unchecked exception because List.add cannot declare the checked
            // ConfigAttributeException; the addAttribute family unwraps it again.
            throw new ConfigServiceRuntimeException( cae );
        } catch( Exception e ) {
            throw new ConfigServiceRuntimeException( new ConfigAttributeException( getAttributeName().append( String.valueOf( index ) ), 
                                                                                       "al-add-failed", e ) ); 
        }
    }

    
    public boolean add( Object obj ) throws ConfigServiceRuntimeException {
        // Appends by inserting at the current size, so the same validation and ownership path
        // applies; it returns true or throws.
        add( size(), obj );
        return true;
    }


    public boolean addAll( int index, Collection collection ) throws ConfigServiceRuntimeException {
        Iterator iter = collection.iterator();
        while( iter.hasNext() ) {
            // The index advances with each item so the collection's order is kept: inserting [a,
            // b] at 1 into [x, y] gives [x, a, b, y].
            add( index++, iter.next() );
        }
        return true;
    }


    public boolean addAll( Collection collection ) throws ConfigServiceRuntimeException {
        Iterator iter = collection.iterator();
        Object o;
        while( iter.hasNext() ) {
            o = iter.next();
            add( o );
        }
        return true;
    }


    public void clear() {
        // Removes from the front one element at a time so that every element passes through
        // remove(int), releasing ownership and notifying the owner; ArrayList.clear would bypass
        // both.
        while( !isEmpty() ) {
            remove( 0 );
        }
    }


    /**
     * Path lookup like getAttribute(IConfigPath), but it uses _get at every level, so references
     * stay unresolved all the way down.
     */
    public Object _get( IConfigPath attrPath ) {
        int nSize = attrPath.size();

        switch( nSize ) {
            case 0: // nothing to get
                return null;

            case 1:
                int nIndex = 0;
                try {
                    nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                } catch( NumberFormatException nfe ) {
                    return null;
                }
                return _get( nIndex );
            
            default:
                nIndex = 0;
                try {
                    nIndex = Integer.parseInt( attrPath.getFirstComponent() );
                } catch( NumberFormatException nfe ) {
                    return null;
                }
                
                Object value = _get( nIndex );
                if( value != null ) {
                    if( value instanceof IAttributeMap ) 
                    {
                        return ( ( AttributeMapImpl )value )._get( attrPath.subPath( 1 ) );
                    } 
                    else if( value instanceof IAttributeList ) 
                    {
                        return ( ( AttributeListImpl )value )._get( attrPath.subPath( 1 ) );
                    } 
                }
                
                return null;
        }
    }


    public Object _get( int index ) {
        // Raw stored value: a ConfigReference is returned as is.
        return super.get( index );
    }


    public Object get( int index ) {
        try {
            Object o = super.get( index );
            try {
                // A stored reference is resolved to the element it names. If access is denied, the
                // caller gets an identity-only bean built from the reference, and any other lookup
                // failure yields null instead of an error.
                if( o instanceof ConfigReference ) {
                    o = ( ( ConfigReference )o ).getConfigElement();
                }
            } catch( ConfigServiceException cse ) {
                if( cse.getLinkedException() instanceof ManagementPermissionDeniedException ) {
                    o = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean( m_configServer, ( ConfigReference )o );
                } else {
                    o = null;
                }
            }
            
            return o;
        } catch( Exception e ) {
            // Other failures, such as an out-of-range index, are wrapped as al-get-failed.
            throw new ConfigServiceRuntimeException( new ConfigAttributeException( getAttributeName().append( String.valueOf( index ) ), 
                                                                                        "al-get-failed", e ) ); 
        }
    }


    /**
     * Compares resolved values from get, so a config element matches the reference that points to
     * it, and a null search also matches a reference whose lookup failed.
     */
    public int indexOf( Object obj ) {
        if( obj == null ) {
            for( int i=0; i < size(); i++ ) {
                if( get( i ) == null ) {
                    return i;
                }
            }
        } else {
            Object tmp;
            for( int i=0; i < size(); i++) {
                tmp = get( i );
                if( ( tmp != null ) && ( tmp.equals( obj ) ) ) {
                    return i;
                }
            }
        }
        
        return -1;
    }


    /**
     * Same matching as indexOf, scanning from the end.
     */
    public int lastIndexOf( Object obj ) {
        if( obj == null ) {
            for( int i = size() - 1; i >= 0; i-- ) {
                if( get( i ) == null ) {
                    return i;
                }
            }
        } else {
            Object tmp;
            for( int i = size() - 1; i >= 0; i-- ) {
                tmp = get( i );
                if( ( tmp != null ) && ( tmp.equals( obj ) ) ) {
                    return i;
                }
            }
        }
        
        return -1;
    }


    public Object remove( int index ) throws ConfigServiceRuntimeException {
        try {
            // The element is removed first, then its ownership is released and the owner notified;
            // the return value is resolved, so removing a reference yields its config element.
            Object o = super.remove( index );
            removeOwnership( o );
            if( m_owner != null ) {
                ( ( ConfigElementImpl )m_owner ).setModified();
            }
            if( o instanceof ConfigReference ) {
                o = ( ( ConfigReference )o ).getConfigElement();
            }
            return o;
        } catch( Exception e ) {
            throw new ConfigServiceRuntimeException( new ConfigAttributeException( getAttributeName().append( String.valueOf( index ) ), 
                                                                                       "al-remove-failed", e ) ); 
        }
    }


    public boolean remove( Object obj ) {
        int index = indexOf( obj );
        if( index < 0 ) {
            return false;
        } else {
            remove( index );
            return true;
        }
    }


    public boolean removeAll( Collection collection ) {
        Iterator iter = collection.iterator();
        Object o;
        // Each item removes at most one matching element, and true is returned whether or not
        // anything matched.
        while( iter.hasNext() ) {
            o = iter.next();
            remove( o );
        }
        return true;
    }

    
    public boolean retainAll( Collection collection ) {
        throw new UnsupportedOperationException();
    }


    public Object set( int index, Object obj ) throws ConfigServiceRuntimeException {
        try {
            Object newValue = Util.validateAttributeValue( getAttributeName().append( String.valueOf( index ) ), 
                                                                                              obj, 
                                                                                              m_configServer, 
                                                                                              m_attrDescription );
            // As in add, the new value is validated and adopted before it replaces the old one.
            setOwnership( newValue );
            Object oldValue = super.set( index, newValue );
            // Only maps, lists and references tracked by this list are released; plain values such
            // as strings need no bookkeeping.
            if( m_maps.contains( oldValue ) || m_lists.contains( oldValue ) || m_refs.containsKey( oldValue ) ) {
                removeOwnership( oldValue );
            }
            if( m_owner != null ) {
                ( ( ConfigElementImpl )m_owner ).setModified();
            }
            return oldValue;
        } catch( ConfigAttributeException cae ) {
            throw new ConfigServiceRuntimeException( cae );
        } catch( Exception e ) {
            throw new ConfigServiceRuntimeException( new ConfigAttributeException( getAttributeName().append( String.valueOf( index ) ), 
                                                                                       "al-set-failed", e ) ); 
        }
    }
    

    public Object[] toArray()
    {
        // Copies resolved values, so references appear as config elements.
        Object[] result = new Object[size()];
        for( int i = 0; i < size(); i++) {
            result[i] = this.get( i );
        }
        return result;
    }


    public Object[] toArray( Object[] a )
    {
        // Follows the List contract: an array that is too small is replaced by a new one of the
        // same component type, and a larger array gets null just after the last element, e.g. a
        // length-5 array holding three elements gets null at index 3.
        if (a.length < size()) {
            a = (Object[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size());
        }
            
        for( int i = 0; i < size(); i++) {
            a[i] = this.get( i );
        }
        
        if( a.length > size() ) {
            a[size()] = null;
        }
        
        return a;
    }


    public boolean equals(Object o)
    {
        boolean bResult = false;
        // Requires the exact same class and a shared identity token; contents are ignored, so
        // lists whose contents change can safely sit in the tracking HashSets.
        if(o != null && o.getClass().equals(getClass())) {
            bResult = m_identity == ((AttributeListImpl)o).m_identity;
        }
        return bResult;
    }


    public int hashCode() {
        // Derived from the identity token so the hash stays fixed while elements are added or
        // removed.
        return m_identity.hashCode();
    }


    /**
     * Adds to elements every config element reachable from this list, through references either
     * directly or via nested collections.
     */
    protected void getSubElements( Set elements ) throws ConfigServiceException {
        Iterator i;
    
        // get references
        i = m_refs.keySet().iterator();
        IConfigElement element;
        while( i.hasNext() ) {
            element = ( ( ConfigReference )i.next() ).getLocalConfigElement();
            if( ( element != null ) && ( !elements.contains( element ) ) ) {
                elements.add( element );
                ( ( ConfigElementImpl )element ).getSubElements( elements );
            }
        }
    
        // get maps
        i = m_maps.iterator();
        AttributeMapImpl attrMap;
        while( i.hasNext() ) {
            attrMap = ( AttributeMapImpl )i.next();
            attrMap.getSubElements( elements );
        }
    
        // get lists
        i = m_lists.iterator();
        AttributeListImpl attrList;
        while( i.hasNext() ) {
            attrList = ( AttributeListImpl )i.next();
            attrList.getSubElements( elements );
        }
    }
    
    
    public Object getParent() {
        return m_parent;
    }

    
    protected void setParent( String name, Object parent ) 
                             throws ConfigServiceException 
    {
        // make sure we've been sent a good parent
        if( ( parent != null ) 
        && ( !( parent instanceof AttributeMapImpl ) )
        && ( !( parent instanceof AttributeListImpl ) ) ) {
            throw new ConfigAttributeException( getAttributeName().append( name ), "al-set-parent-failed" );
        } else if( parent == this ) {
            // can't be our own parent, we're a root 
            m_parent = null;
        } else {
            m_parent = parent;
            m_attributeName = name;
        }
    }
    
    
    public IConfigElement getOwner() {
        return m_owner;
    }
    
    
    protected void setOwner( IConfigElement owner ) throws ConfigServiceException {
        if( ( m_owner != null ) && ( owner != null ) ) {
            new ConfigServiceException( "al-set-owner-already-owned", 
                                        new Object[] {  owner.getName(), m_owner.getName() } );
        }
    
        Iterator i;
    
        // set maps
        i = m_maps.iterator();
        AttributeMapImpl attrMap;
        while( i.hasNext() ) {
            attrMap = ( AttributeMapImpl )i.next();
            attrMap.setOwner( owner );
        }
    
        // set lists
        i = m_lists.iterator();
        AttributeListImpl attrList;
        while( i.hasNext() ) {
            attrList = ( AttributeListImpl )i.next();
            attrList.setOwner( owner );
        }
    
        // set references
        i = m_refs.keySet().iterator();
        ConfigReference ref;
        while( i.hasNext() ) {
            ref = ( ConfigReference )i.next();
            ref.setOwner( owner );
        }
        
        m_owner = owner;
    }
    

    /**
     * Adopts a value entering the list: nested collections get this list's owner and this list as
     * parent, references get the owner, and each is recorded in its tracking set. Names are passed
     * empty because getAttributeName finds list children by index.
     */
    private void setOwnership( Object obj ) throws ConfigServiceException {
        if( obj instanceof AttributeMapImpl ) {
            ( ( AttributeMapImpl )obj ).setOwner( m_owner );
            ( ( AttributeMapImpl )obj ).setParent( "", this );
            m_maps.add( obj );
        } else if( obj instanceof AttributeListImpl ) {
            ( ( AttributeListImpl )obj ).setOwner( m_owner );
            ( ( AttributeListImpl )obj ).setParent( "", this );
            m_lists.add( obj );
        } else if( obj instanceof ConfigReference ) {
            ( ( ConfigReference )obj ).setOwner( m_owner );
            m_refs.put( obj, obj );
        }
    }
    

    /**
     * Reverses setOwnership for a value leaving the list by clearing owner and parent and dropping
     * it from tracking.
     */
    private void removeOwnership( Object obj ) throws ConfigServiceException {
        if( obj instanceof AttributeMapImpl ) {
            ( ( AttributeMapImpl )obj ).setOwner( null );
            ( ( AttributeMapImpl )obj ).setParent( "", null );
            m_maps.remove( obj );
        } else if( obj instanceof AttributeListImpl ) {
            ( ( AttributeListImpl )obj ).setOwner( null );
            ( ( AttributeListImpl )obj ).setParent( "", null );
            m_lists.remove( obj );
        } else if( obj instanceof ConfigReference ) {
            ( ( ConfigReference )obj ).setOwner( null );
            m_refs.remove( obj );
        }
    }
    

    public String toString() {
        // Renders as a bean list at no indentation.
        return toString( 0, false );
    }

    public String toString( int nIndent, boolean isPrototype ) {
        StringBuffer sb = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        for( int i = 0; i < nIndent; i++) {
            tmp.append("    ");
        }
        String indent = tmp.toString();
    
        String objectTypeStr = null;
        String objectClass = null;

        // Each level indents four spaces. Each entry is written as its index, its simple class
        // name and :P or :B for prototype or bean, with nested maps and lists inside braces one
        // level deeper. Example: a String at index 0 of a bean list at indent 0 prints as 0
        // [String:B] = followed by Util.toString of the value.
        for( int j = 0; j < size(); j++) {
            // Uses _get, so references are printed as ConfigReference entries rather than resolved
            // elements.
            Object obj = _get( j );
            Object propValue = null;
            if( isPrototype ) { objectTypeStr = ":P"; } else { objectTypeStr = ":B";  }        
            objectClass = obj.getClass().getName();
            objectClass = objectClass.substring( objectClass.lastIndexOf(".") + 1 );
            if( obj instanceof IAttributeMap ) {
                sb.append(indent).append( j + "  [" + objectClass + objectTypeStr + "] =\n");
                sb.append(indent).append( "{\n" );
                sb.append( ( ( AttributeMapImpl )obj ).toString( nIndent + 1, isPrototype ) );
                sb.append(indent).append( "}\n" );
            } else if( obj instanceof IAttributeList ) {
                sb.append(indent).append( j + "  [" + objectClass + objectTypeStr + "] =\n");
                sb.append(indent).append( "{\n" );
                sb.append( ( ( AttributeListImpl )obj ).toString( nIndent + 1, isPrototype ) );
                sb.append(indent).append( "}\n" );
            } else {
                sb.append(indent).append( j + "  [" + objectClass + objectTypeStr + "] = " + Util.toString( obj ) + "\n");
            }
        }
        return sb.toString();
    }
    
    
    public String toXML() {
        StringBuffer  stringBuffer = new StringBuffer();
        String        attributeName;
        
        // Without a description, or with one naming no members, there is no tag name and the
        // result is null.
        Iterator i = ( m_attrDescription == null ) ? null : m_attrDescription.getAttributeDescriptionNames().iterator();
        
        if (i != null && i.hasNext()) {
            attributeName = (String)i.next();
        } else {
            return null;
        }
        

        // Every element is written under the same tag, the first described name, and elements that
        // render to nothing are left out.
        for (Iterator iter=this.iterator(); iter.hasNext(); )  {
            String xmlElementStr = elementToString(attributeName, iter.next());
            if (xmlElementStr != null) {
                stringBuffer.append(xmlElementStr);
            }
        }
               
        return stringBuffer.toString();
    }
    
    private String elementToString(String attributeName, Object attributeValue) {

        String newline = "\r\n";
        String startTag = new StringBuffer().append("<").append(attributeName).append(">").toString();
        String endTag = new StringBuffer().append("</").append(attributeName).append(">").append(newline).toString();
        
        String elementValueString = null;
        boolean bWrapNewlines = false;

        // Beans are written as their name converted by Util.name2Url, nested collections as their
        // own XML, and scalars only when they differ from the described default.
        if (attributeValue instanceof ConfigBeanImpl) {
            ConfigBeanImpl configBean = (ConfigBeanImpl) attributeValue;
            elementValueString = Util.name2Url(configBean.getName());
        } else if (attributeValue instanceof AttributeMapImpl) {
            elementValueString = ((AttributeMapImpl) attributeValue).toXML();
            bWrapNewlines=true;
        } else if (attributeValue instanceof AttributeListImpl) {
            elementValueString = ((AttributeListImpl) attributeValue).toXML();
            bWrapNewlines=true;
        } else if (Util.isDefaultValue(attributeName, attributeValue, m_attrDescription) == false) {
            elementValueString = Util.toString(attributeValue);
        }

        String elementString = null;
        // A null or empty rendering yields null, so toXML omits the element. Example: tag item and
        // a scalar rendering to abc give <item>abc</item> followed by CRLF, while nested
        // collections get a line break after the start tag.
        if (elementValueString != null && elementValueString.length() > 0) {
            if ( bWrapNewlines ) {
                elementString = new StringBuffer().append(startTag).append(newline).append(elementValueString).append(endTag).toString();
            } else {
                elementString = new StringBuffer().append(startTag).append(elementValueString).append(endTag).toString();
            }
        }
        
        return elementString;
      
    }

    
    public IConfigPath getAttributeName() {
        IConfigPath attrName = null;
        // Builds the path from the root down: a map parent contributes this list's stored name, a
        // list parent contributes this list's position found with indexOf, and a root yields an
        // empty path.
        if( m_parent != null ) {
            if( m_parent instanceof AttributeMapImpl ){
                attrName = ( ( AttributeMapImpl )m_parent ).getAttributeName();
                attrName.append( m_attributeName ) ;
            } else {
                attrName = ( ( AttributeListImpl )m_parent ).getAttributeName();
                attrName.append( String.valueOf( ((AttributeListImpl)m_parent).indexOf( this ) ));
            }
        } else {    // no parent
            attrName = new ConfigPathImpl();
        }

        return attrName;
    }
}
