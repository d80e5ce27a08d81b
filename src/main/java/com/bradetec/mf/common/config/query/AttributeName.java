package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The <code>AttributeName</code> is used to identify an atribute within an
 * element. An attribute name is comprised of one or more path components
 * and optionally an element name. Path component names and the element name
 * are matched case sensitively. 
 * <P>
 * A path component is used to identify a field within a composite or list. To
 * identify a composite's field you should pass the name of the field as a string 
 * When selecting from a list the position
 * number of the item is passed.  The first item in a list begins at 0.  Multiple components
 * may be present if the structure is composed of composite types containing either composites
 * or lists.
 * <br>
 * The following examples refer to the structure that
 * appears below:
 * <pre>
 *  &lt;com.bradetec.PhysicalElement&gt;
 *      &lt;e1 type="com.bradetec.PhysicalElement1"&gt;
 *          &lt;SimpleAtt type="StringType"&gt;strVal&lt;/SimpleAtt&gt;
 *          &lt;ElementList&gt;
 *              &lt;item type="com.bradetec.PhysicalElement2"&gt;
 *                  &lt;SimpleListAtt type="StringType"&gt;ItemVal 0&lt;/SimpleListAtt&gt;
 *              &lt;/item&gt;
 *              &lt;item type="com.bradetec.PhysicalElement2"&gt;
 *                  &lt;SimpleListAtt type="StringType"&gt;ItemVal 1&lt;/SimpleListAtt&gt;
 *              &lt;/item&gt;
 *          &lt;/ElementList&gt;
 *          &lt;e3 type="com.bradetec.PhysicalElement1" /&gt;
 *      &lt;/e1&gt;
 *      &lt;e2 type="com.bradetec.PhysicalElement2"&gt;
 *          &lt;SimpleListAtt type="StringType"&gt;strVal&lt;/SimpleListAtt&gt;
 *      &lt;/e2&gt;
 *  &lt;/com.bradetec.PhysicalElement&gt;
 * </pre> 
 * To identify the simple attribute "SimpleAtt" that belongs to the e1 element illustrated above 
 * use an identifier that looks like the following code snippet. 
 * <code>
 *      AttributeName id = new AttributeName().setNextComponent( "e1" ).setNextComponent( "SimpleAtt" );
 * </code>
 * <br>
 * To identify e1 use a single component "e1":
 * <code>
 *      AttributeName id = new AttributeName( "e1" );
 * </code>
 * To identify e3 above use the components e1 and e3
 * <code>
 *      AttributeName id = new AttributeName( "e1" ).setNextComponent( "e3" );
 * </code>
 * To identify the simple list attribute "SimpleListAtt" in e1 with the value 
 * "ItemVal 0" use the following:
 * <code>
 *      AttributeName e1i0AttId = new AttributeName().setNextComponent( "e1" ).setNextComponent( "ElementList" ).setNextComponent( 0 ).setNextComponent( "SimpleListAtt" );
 * </code>
 * To identify the simple list attribute of the element list in element e1 with the value 
 * "ItemVal 1" use the following:
 * <code>
 *      AttributeName e1i1AttId = new AttributeName().setNextComponent( "e1" ).setNextComponent( "ElementList" ).setNextComponent( 1 ).setNextComponent( "SimpleListAtt" );
 * </code>
 * To identify a non existent element list attribute of e2:
 * <code>
 *      AttributeName nonExistentId = new AttributeName().setNextComponent( "e2" ).setNextComponent( "ElementList" );
 * </code>
 * <br>
 * To identify the complete list in e1:
 * <code>
 *      AttributeName e1iListId = new AttributeName().setNextComponent( "e1" ).setNextComponent( "ElementList" );
 * </code>
 */
public final class AttributeName implements Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * Separator placed between the element name and the components in toString output, e.g.
     * "el|||a|0".
     */
    private static final String ELEMENT_NAME_ATT_SEPARATOR = "|||";
    
    /**
     * Written ahead of the fields; readObject rejects any other value.
     */
    private static final int SERIALIZATION_VERSION                                      = 4;

    private String m_elementName;
    private ArrayList m_components;
    
    /**
     * Two names are equal when their element names and components are equal.
     */
    public boolean equals(Object obj)
    {
        // Components are compared as a list, so the String "0" and the Integer 0 are different
        // components.
        if (!(obj instanceof AttributeName) ||
            !(m_elementName == null ? ((AttributeName)obj).m_elementName == null
                                    : m_elementName.equals(((AttributeName)obj).m_elementName)) ||
            !((AttributeName)obj).m_components.equals(m_components))
        {
            return false;
        }
        
        return true;
    }
    
    public int hashCode()
    {
        // Must stay consistent with equals; a null element name contributes 0.
        return (m_elementName == null ? 0 : m_elementName.hashCode())*31 + m_components.hashCode();
    }
    
    /**
     * Constructs an attribute name whose first component is the specified name.
     * Further components may be added using the <code>setNextComponent()</code> method.
     */
    public AttributeName( String elementName )
    {
        // Unlike setElementName, this stores the string as the first path component and leaves the
        // element name null.
        this();
        if (elementName == null)
        {
            throw new NullPointerException();
        }
        m_components.add( elementName );    
    }
    
    /**
     * Shares the supplied list without copying; createClone passes a shallow clone so the two
     * names do not alias.
     */
    private AttributeName( String elementName, ArrayList components )
    {
        m_components = components;
        m_elementName = elementName;
    }
    
    public AttributeName createClone()
    {
        // ArrayList.clone is shallow, but components are Strings and Integers, which are
        // immutable.
        return new AttributeName(m_elementName, (ArrayList)m_components.clone());
    }
    
    /**
     * Constructs an attribute name whose first compnent is an integer. Should only
     * be used directly if the element has a single integer attribute.
     */
    public AttributeName( int position )
    {
        this();
        // List positions are zero-based; negative values are rejected here and in
        // setNextComponent(int).
        if (position < 0)
        {
            throw new IllegalArgumentException();
        }
        m_components.add( new Integer(position) );
    }
    
    /**
     * Internal method not intended to be used by external applications.
     */
    public AttributeName( String str, boolean isAttName )
    {
        this();
        // When isAttName is false the string is ignored and the result equals the empty name.
        if (isAttName)
        {
            m_elementName = str;
        }
    }
    
    /**
     * Constructs an attribute name that identifies an element that has 
     * no name. 
     */
    public AttributeName()
    {
        m_elementName = null;
        m_components = new ArrayList();
    }

    /**
     * Appends a named component to the path of this identifier.
     *
     * @param id The next component name to use as part of the identifier.
     * @return this identifier
     */
    public AttributeName setNextComponent( String id )
    {
        if (id == null)
        {
            throw new NullPointerException();
        }
        m_components.add( id );
        return this;
    }
    
    /**
     * Appends a list position (zero-based) to the path of this identifier.
     *
     * @param position The position of the element next in the path.
     * @return this identifier
     */
    public AttributeName setNextComponent( int position )
    {
        if (position < 0)
        {
            throw new IllegalArgumentException();
        }
        m_components.add( new Integer(position) );
        return this;
    }
    
    /**
     * Returns the number of components used to identify the attribute
     */
    public int getComponentCount()
    {
        return m_components.size();
    }
    
    /**
     * Returns the component specified at the level indicated. Returns
     * item as a String if string otherwise returns its position as an 
     * Integer if list.
     */
    public Object getComponent( int level )
    {
        // Throws IndexOutOfBoundsException for a level outside 0 to getComponentCount() - 1.
        return m_components.get( level );
    }
    
    /**
     * This function allows the developer to view the contents of this identifier. The
     * element name, if any, is followed by "|||" and components are separated by '|'.
     */
    public String toString()
    {
        // Example: element "el" with components e1 and 0 gives "el|||e1|0".
        String str = m_elementName == null ? 
            "" : (m_elementName + ELEMENT_NAME_ATT_SEPARATOR);
        for (int i = 0; i < m_components.size(); i++)
        {
            str += m_components.get( i ).toString();
            if ((i+1) < m_components.size())
            {
                str+="|";
            }
        }
        
        return str;
    }

    /**
     * Used internally to identify the element to which the attribute
     * belongs. For all other uses this method can be ignored. 
     */
    public String getElementName()
    {
        return m_elementName;
    }

    /**
     * Used internally to set the element name of this attribute name.
     */
    public void setElementName( String name )
    {
        m_elementName = name;
    }
    
    /**
     * A version int followed by a map keyed "comp" and "element". Readers depend on these keys and
     * on the version.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);        
        
        HashMap pmap = new HashMap(2,1);
        pmap.put("comp",m_components);
        pmap.put("element",m_elementName);
        out.writeObject(pmap);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        if(version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version,SERIALIZATION_VERSION);
        }
        
        HashMap pmap = (HashMap) in.readObject() ;
        // The map entries are assigned without checks, so a stream lacking "comp" leaves
        // m_components null and equals or hashCode will then throw.
        m_components = (ArrayList) pmap.get("comp");
        m_elementName = (String) pmap.get("element");
    }

}
