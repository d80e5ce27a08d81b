package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A data structure that is used to store attributes.
 *
 * <B>IMPLEMENTATION</B>
 * This class extends an attribute map, but has the facility to
 * 		1.)	save any non-String occurrance via it's java.lang.Object representation
 *      2.)	provide set-based selection of properties.
 */
public class PropertyMapImpl extends AttributeMapImpl
{

	//
	// Creates an empty property map bound to the given config server.
	//
	public PropertyMapImpl( ConfigServer s )
	{
		super( s );
	}
	
    public PropertyMapImpl( IAttributeSet attributes, ConfigServer s )
    {
        super( attributes, s );
    }

    /**
     * Starts at depth zero; nested maps and lists are printed at deeper levels.
     */
    public String toString()
    {
        return toString( 0 );
    }

    public String toString(final int level)
    {
        StringBuffer    buffer  = new StringBuffer();
        StringBuffer    indent = new StringBuffer();
        for ( int i=0; i< level; i++ )
        {
            indent.append( "    " );
        }
        String spaces = indent.toString();

        Set keys = keySet();
        Iterator keysItr = keys.iterator();

        while ( keysItr.hasNext() )
        {
            String key = (String)keysItr.next();
            Object val = getProperty( key );
            // Only the simple class name after the last dot is shown, for example String for
            // java.lang.String. A null value is shown with the type null.
            String type = ( val == null ) ? "null" : val.getClass().getName();
            type = type.substring( type.lastIndexOf( "." ) + 1 );

            if ( val instanceof IAttributeMap )
            {
                buffer.append( spaces ).append( key ).append( "  [" ).append( type ).append( "] =\n" );
                buffer .append( spaces ).append( "{\n" );
                // The casts assume every IAttributeMap and IAttributeList stored here is the Impl
                // class.
                AttributeMapImpl map = (AttributeMapImpl)val;
                buffer.append ( map.toString( level + 1, false ) );
                buffer .append( spaces ).append( "}\n" );
            }
            else if ( val instanceof IAttributeList )
            {
                buffer.append( spaces ).append( key ).append( "  [" ).append( type ).append( "] =\n" );
                buffer .append( spaces ).append( "{\n" );
                AttributeListImpl list = (AttributeListImpl)val;
                buffer.append( list.toString( level + 1, false ) );
                buffer .append( spaces ).append( "}\n" );
            }
            else
            {
                buffer.append( spaces ).append( key ).append( "  [" ).append( type ).append( "] = " ).append( val == null ? "null" : Util.toString( val ) ).append( "\n" );
            }
        }
        return buffer.toString();
    }

    public Object clone()
    {
        return super.clone();
    }

    /**
     * Gets a property from this PropertyMap by name. The value can be a String (for property-centric
     * implementations), or another object type (for config-server implementations). The type of the
     * returned value must still match the property-schema type.
     *
     * @param name a property String that is a SIX attribute name without a namespace or an encoded
     * server-component reference, as long as that reference member
     * points to a simple value and not a composite type.
     * @return a container-localized representation of a property, or null if not set
     */
    public Object getProperty(final String name)
    {
        return getAttribute( name );
    }

    /**
     * Sets an property from this PropertyMap by name. The value can be a String (for property-centric
     * implementations), or another object type (for config-server implementations). The type of the
     * 'value' must still match the property-schema type.
     *
     * @param name a property String that is a SIX attribute name without a namespace or an encoded
     * server-component reference, as long as that reference refers
     * to a simple value and not a composite type.
     * @param value a container-localized representation of a property
     * @throws ConfigServiceException if the name does not exist, or
     * if the value does not match the type
     */
    public void setProperty(final String name, final Object value) throws ConfigServiceException
    {
        setAttribute( name, value );
    }

    /**
     * Removes a property from this PropertyMap by name.
     *
     * @param name a simple (PropertySchema) name, or an encoded
     * server-component reference, as long as that reference member
     * points to a simple value and not a composite type.
     * @return a container-localized representation of a property, or null if not set or the name
     * is invalid
     * @throws ConfigServiceException if the name is invalid, or
     * if that property does not exist in the embedded AttributeMap
     */
    public Object removeProperty(final String name) throws ConfigServiceException
    {
        return removeAttribute( name );
    }

    /**
     * Returns a set of properties that was previously stored in this PropertyMap.
     * If the set is empty, then an empty map is returned.
     *
     * @param names a set of SIX attribute names without namespaces or encoded
     * server-component references.
     * @return a set of container-localized values, represented by Objects if any exist
     * within this PropertyMap.
     */
    public Map getProperties(final Set names)
    {
        // The result shares this map's config server. Names not present are still put, with
        // whatever _get returns for them.
        PropertyMapImpl rv = new PropertyMapImpl( m_configServer );

        Set keys = names;
        Iterator keysItr = keys.iterator();
        while ( keysItr.hasNext() )
        {
            String name = (String)keysItr.next();
            Object value = _get( name );
            rv.put( name, value );
        }
        return rv;
    }

    /**
     * Stores a collection of properties that are contained within this name/value
     * pair set.
     *
     * @param namesAndProperties a set of SIX attribute names without namespaces or encoded
     * server-component references.
     * @throws ConfigServiceException if the attributes cannot be set
     */
    public void setProperties(final PropertyMapImpl namesAndProperties) throws ConfigServiceException
    {
        setAttributes( namesAndProperties );
    }

    /**
     * Remove a collection of properties that are contained within this name/value
     * pair set.
     *
     * @param namesAndProperties a set of SIX attribute names without namespaces or encoded
     * server-component references.
     * @return A copy of all of the removed properties only that the caller has tried to remove.
     * @throws ConfigServiceException if a property cannot be removed
     */
    public Map removeProperties(final Set namesAndProperties) throws ConfigServiceException
    {
        // Each entry is removed both from the underlying map and through removeAttribute. The
        // value returned comes from the first removal.
        PropertyMapImpl rv = new PropertyMapImpl( m_configServer );

        Iterator keysItr = namesAndProperties.iterator();
        while( keysItr.hasNext() )
        {
            String name = (String)keysItr.next();
            Object value = this.remove( name );
            removeAttribute( name );
            rv.put( name, value );
        }

        return rv;
    }

    /**
     * Gets the set of attribute names CONTAINED WITHIN THIS ATTRIBUTE MAP.
     *
     * @return a set of String attribute names.
     */
    public Set getPropertyNames()
    {
        // The cast assumes getAttributeNames returns a NameSetImpl.
        return (NameSetImpl)getAttributeNames();
    }

 /**
     * Gets the value associated with the specified key.
     *
     * Note: Clients are encouraged to use the getProperty() method
     *
     * @param key the key whose associated value is to be returned
     * @return the value to which this map maps the specified key, or
     * <tt>null</tt> if the map contains no mapping for this key.
     */
    public Object get(Object key)
    {
        // Goes straight to _get, bypassing getAttribute.
        return super._get( key );
    }
}
