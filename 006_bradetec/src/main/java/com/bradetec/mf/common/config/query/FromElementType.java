package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class specifies the directory elements to filter via the element type property.
 */
public final class FromElementType
  extends From implements Serializable
{
    private static final long serialVersionUID = 0;

    private static final int SERIALIZATION_VERSION = 3;

    private String m_type;

    /**
     *   Constructor argument for the <CODE>FROM</CODE> query set source to collect
     * the elements of the type provided by the argument.
     * @param type The element type to be returned by the query.
     */
    public FromElementType(String type)
    {
        // Null is rejected, but no other check is made on the type string.
        if  (type == null)
            throw  new  NullPointerException();

        m_type = type;
    }

    public String getType()  {  return  m_type;  }

    public String toString()  {  return  "TYPE " + m_type;  }

    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        out.writeInt (SERIALIZATION_VERSION);
        HashMap  map = new HashMap (1, 1);
        // The key "tp" is part of the serialized form and must match readObject.
        map.put ("tp", m_type);
        out.writeObject (map);
    }

    private void  readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        // Deserialization rejects any version other than 3.
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_type = (String) map.get ("tp");
    }
}
