package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class represents the list of elements from a specified directory in a
 *    query.
 */
public final class FromDirectory extends From implements Serializable
{
    private static final long serialVersionUID = 0;

    private static final int SERIALIZATION_VERSION = 3;

    private String m_dirName;

    /**
     * Constructor argument for the <CODE>FROM</CODE> query set source to collect
     * elements in a single directory.
     * @param dirName Directory to start search in
     */
    public FromDirectory(String dirName)
    {
        // Null is rejected, but an empty directory name is accepted as is.
        if  (dirName == null)
            throw  new  NullPointerException();

        m_dirName = dirName;
    }


    public String getDirectoryName()
    {
        return  m_dirName;
    }

    public String toString()  {  return "DIRECTORY " + m_dirName;  }

    private void  writeObject (ObjectOutputStream out) throws IOException
    {
        out.writeInt (SERIALIZATION_VERSION);
        HashMap  map = new HashMap (1, 1);
        // The key "nm" is part of the serialized form and must match readObject.
        map.put ("nm", m_dirName);
        out.writeObject (map);
    }

    private void  readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int  inVersion = in.readInt();
        
        if  (inVersion != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch (inVersion, SERIALIZATION_VERSION);

        HashMap  map = (HashMap) in.readObject();
        m_dirName = (String) map.get ("nm");
    }
}
