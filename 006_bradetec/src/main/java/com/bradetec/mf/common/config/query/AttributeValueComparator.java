package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * This <CODE>ElementComparator</CODE> is used as a <CODE>QueryProcess</CODE>
 * element comparator in order to sort directory query elements alphabetically
 * by the value of an attribute they contain.
 */
public class AttributeValueComparator
    extends AbstractElementComparator
{
    private static final long serialVersionUID = 0;
    private static final int  SERIALIZATION_VERSION = 1;

    private AttributeName m_attrName       = null;

    /**
     *   Constructor with a <CODE> AttributeName</CODE>, determines which attribute to use in
     * comparison.
     * @param attrName - attribute name to use in comparison.
     */
    public AttributeValueComparator(AttributeName attrName)
    {
        super();
        m_attrName = attrName;
    }

    /**
     * @see ElementComparator#compare
     */
    public int compare(IDirElement element1, IDirElement element2)
    {
        Object att1 = element1.getAttribute(m_attrName);
        Object att2 = element2.getAttribute(m_attrName);

        if (att1 != null)
        {
            if (att2 != null)
               return att1.toString().compareTo(att2.toString());
            else
               return 1;
        }
        else
        {
            if (att2 != null)
               return -1;
            else
               return 0;
        }
    }
    
    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        out.writeInt (SERIALIZATION_VERSION);
        HashMap  map = new HashMap (1, 1);
        map.put ("AN", m_attrName);
        out.writeObject (map);
    }

    /**
     * Fails on any version other than 1; the map key "AN" must match writeObject.
     */
    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_attrName = (AttributeName) map.get ("AN");
    }    
}
