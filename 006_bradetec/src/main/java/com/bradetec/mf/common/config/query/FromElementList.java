package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class specifies the directory elements to filter via
 * an explicitly specified list of element names.
 */
public final class FromElementList
  extends From implements Serializable
{
    private static final long serialVersionUID = 0;

    private static final int SERIALIZATION_VERSION = 3;

    private String[] m_elements;

    /**
     *   Constructor argument for the <CODE>FROM</CODE> query set source to collect
     * the elements named in the <CODE>elements</CODE> string array.
     * @param elements List of element names. Cannot be null.
     */
    public FromElementList(String[] elements)
    {
        if  (elements == null)
            throw  new  NullPointerException();

        // The caller's array is stored without copying, so later changes to it change this query
        // source.
        m_elements = elements;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getElementNames()  {  return  m_elements;  }

    public String toString()
    {
        String retStr = "ELEMENTS ";

        // Each element name goes on its own tab-indented line after the "ELEMENTS " header; an
        // empty array prints only the header.
        for(int i = 0; i < m_elements.length; i++)
        {
            retStr = new StringBuffer(retStr).append('\n')
                                             .append('\t')
                                             .append(m_elements[i])
                                             .toString();
        }

        return  retStr;
    }

    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        out.writeInt (SERIALIZATION_VERSION);
        HashMap  map = new HashMap (1, 1);
        map.put ("elmnts", m_elements);
        out.writeObject (map);
    }

    private void  readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        // Rejects any version other than 3; the map key "elmnts" must match writeObject.
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_elements = (String[]) map.get ("elmnts");
    }
}
