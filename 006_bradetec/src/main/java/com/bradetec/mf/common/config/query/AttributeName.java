package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 *  This class provides a public name for an attribute
 * within a query. Attributes can be either strings or integers.
 * It is possible to construct an name with a default element name type for
 * the attribute.
 */
public final class AttributeName implements Serializable
{
    private static final long serialVersionUID = 0;
    /**
     * Separates the element name from the attribute path in toString, for example "elem|||a|0".
     */
    private static final String ELEMENT_NAME_ATT_SEPARATOR = "|||";
    private static final int SERIALIZATION_VERSION = 4;

    private ArrayList m_components;
    private String m_elementName;

    /**
     * Two names are equal only if their element names and component sequences are equal; a null
     * element name matches only null.
     */
    public boolean equals(Object o)
    {
        if (! (o instanceof AttributeName))
            return  false;

        AttributeName test = (AttributeName) o;

        if (! Objects.equals (test.m_elementName, m_elementName))
            return  false;

        if (! test.m_components.equals (m_components))
            return  false;

        return  true;
    }

    public int hashCode()
    {
        return  (Objects.hashCode(m_elementName) * 31 +
                 m_components.hashCode());
    }


    /**
      This constructor creates an attribute name that is a 
      string type in a top level attribute set.  Cannot be null.
      @param attName Name of the attribute.  Cannot be null. */
      
    public AttributeName(String attName)
    {
        this();
        
        if (attName == null)
        {
            throw new NullPointerException();
        }
        m_components.add(attName);
    }

    private AttributeName(String elementName, ArrayList   components)
    {
        m_components = components;
        m_elementName = elementName;
    }
    
    /**
     * Only the component list is copied, so adding components to the clone does not change the
     * original. The component objects themselves are shared.
     */
    public AttributeName  createClone() { return new AttributeName(m_elementName, (ArrayList)m_components.clone());}
    
    /**
     This constructor creates an attribute name to address an int 
      * at the top level attribute set. Cannot be negative.
      @param attPosition The index of the integer.  Must be >= 0 */
      
    public AttributeName(int attPosition)
    {
        this();
        
        if (attPosition < 0)
        {
        	throw new IllegalArgumentException();
        }
        m_components.add(new Integer(attPosition));
    }


    /**
     * The element name is stored only when useElem is true. Otherwise the name has no element and
     * no components.
     */
    public AttributeName(String defaultElementName, boolean useElem)
    {
        this();
        
        if (useElem)
        {
            m_elementName = defaultElementName;
        }
    }

    /**
     * This constructs an name that is unspecified as to whether the name is
     * of a string type or int type.
     */
    public AttributeName()
    {
        super();
        m_elementName = null;
        m_components = new ArrayList();
    }


    /**
     * This method sets the string name of the next subcomponent of the attribute to return from the 
     * <code>IAttributeSet</code> or <code>IAttributeList</code>.
     * @param attName Next level String name for the attribute.  Cannot be null.
     * @return This object instance
     */
    public AttributeName  setNextComponent(String attName)
    {
        if (attName == null)
        {
            throw new NullPointerException();
        }
        m_components.add(attName);
        return this;
    }

    /**
     * This method sets the integer name of the next subcomponent of the attribute to return from the 
     * <code>IAttributeSet</code> or <code>IAttributeList</code>
     * @param attPosition The index of the integer.  Must be >= 0
     * @return This object instance
     */
    public AttributeName setNextComponent(int attPosition)
    {
        if (attPosition < 0)
        {
        	throw new IllegalArgumentException();
        }
        m_components.add(new Integer(attPosition));
        return this;
    }    


    /**
     * This method returns the number of subcomponents of this attribute name.
     * @return Count of components in this object instance
     */
    public int  getComponentCount()  {  return(m_components.size());  }

    /**
     * This method returns an Object containing this component's name.
     * The object can be either a String or an Integer.
     * @param no Component index.  Must be within range
     * @return Object instance at component <code>no</code>
     */
    public Object  getComponent(int no)  {  return(m_components.get(no));  }

    /**
     * @return This object instance's string representation
     */
    public  String  toString()
    {
        // Components are joined with "|", so ["a", 0] with element "e" prints as "e|||a|0".
        String retString = m_elementName==null?"":m_elementName+ELEMENT_NAME_ATT_SEPARATOR ;
        
        for(int i=0; i< m_components.size(); i++)
        {
            retString += m_components.get(i).toString();
            if ((i+1)<m_components.size())
            { 
                retString += "|";
            }
        }
        return retString;
    }

    /**
     * Return the name of the element the attribute is associated with.
     * @return the name of the element this attribute is associated with.
     */

    public  String  getElementName() { return  m_elementName; }
    
    public void setElementName(String elementName)
    {
        m_elementName = elementName;
    }    

    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        out.writeInt (SERIALIZATION_VERSION);
        HashMap  map = new HashMap (2, 1);
        map.put  ("comp",    m_components);
        map.put  ("element", m_elementName);
        out.writeObject (map);
    }

    /**
     * Fails with an IOException on a version mismatch. The map keys "comp" and "element" must
     * match writeObject.
     */
    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_components  = (ArrayList) map.get ("comp");
        m_elementName = (String) map.get ("element");
    }

}
