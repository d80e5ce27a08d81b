/*
 * Extends the container identity with a component name, so the canonical name becomes
 * domain.container:ID=component. The component name is taken from the CanonicalName at
 * construction; domain, container and configuration identity are held and serialized by
 * ContainerIdentity, and the writeObject and readObject here handle only the component name.
 * toString returns the full canonical name, so the inherited hashCode and the equals and compareTo
 * here all work on that string.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ComponentIdentity extends ContainerIdentity 
                                     implements IComponentIdentity, Serializable
{
    private static final long serialVersionUID = 5163047150767243748L;

    private static final short m_serialVersion = 0;
    private String             m_componentName;

    public ComponentIdentity(CanonicalName canonicalName, IElementIdentity configID)
    {
        super(canonicalName, configID);
        
        m_componentName = canonicalName.getComponentName();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.impl.ContainerIdentity#getCanonicalName()
     */
    public String getCanonicalName()
    {
        // E.g. domain "Domain1", container "web" and component "c1" give "Domain1.web:ID=c1".
        return super.getCanonicalName() + ":ID=" + m_componentName;
    }


    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.IComponentIdentity#getComponentName()
     */
    public String getComponentName()
    {
    	return m_componentName;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.impl.ContainerIdentity#toString()
     */
    public String toString()
    {
        return getCanonicalName();
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.impl.ContainerIdentity#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if ( !(other instanceof IComponentIdentity) )
            return false;

        // Requires the same canonical string and an equal configuration identity; the inherited
        // hashCode hashes the same toString, so equal objects hash alike.
        return     toString().equals( other.toString()  )
                   && 
               getConfigIdentity().equals( ((IComponentIdentity) other).getConfigIdentity()        );
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.runtime.impl.ContainerIdentity#compareTo(java.lang.Object)
     */
    public int compareTo(Object other) throws ClassCastException
    {
        return toString().compareTo( ((IComponentIdentity) other).toString() );
    }


    private void writeObject( ObjectOutputStream s ) throws IOException
    {
        // Java serialization runs ContainerIdentity's writeObject first for its own fields, so
        // this count covers only the two entries of this class.
        s.writeInt(2);
            s.writeUTF("serialVersion"); s.writeObject( new Short(m_serialVersion) );
            s.writeUTF("componentName"); s.writeObject( m_componentName );
    }


    private void readObject(ObjectInputStream s) 
        throws IOException, ClassNotFoundException 
    {
        Map m = new HashMap( );  
        int size = s.readInt();
        for ( int iTemp=0; iTemp<size ; iTemp++ ) 
        {
            String key = s.readUTF();
            m.put( key , s.readObject());
        }
        switch ( ((Short)m.get("serialVersion")).shortValue() ) {
            case  m_serialVersion : 
            default : 
                // An absent componentName entry leaves the field null.
                try{ m_componentName = (String) m.get("componentName"); } catch( Exception ignore ){ ; }
        }       
    }

}
