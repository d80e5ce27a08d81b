package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class is used to construct queries based on a directory.
 */
public final class FromDirectory extends From implements Serializable
{
   
    private static final long serialVersionUID = 0L;
    
    /**
     * Checked on read; it must match the writer's value or the stream is rejected.
     */
    private static final int SERIALIZATION_VERSION                  = 3;

    private String m_dirName;
    
    /**
     * This constructor uses a String parameter to construct the FROM clause of
     * the query
     * @param name the directory name
     */
    public FromDirectory(String name)
    {
        // The name is required, so toString never prints "DIRECTORY null" for constructed
        // instances.
        if (name == null)
        {
            throw new NullPointerException();
        }
        m_dirName = name;
    }
    
    /**
     * This method is used internally and should not be called by external applications.
     * @return the directory name
     */
    public String getDirectoryName()
    {
        return m_dirName;
    }
    
    /**
     * This method is used internally and should not be called by external applications.
     * @return a textual form of this clause
     */
    public String toString()
    {
        return "DIRECTORY " + m_dirName;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        HashMap pmap = new HashMap(1,1);
        // Stored under the key "nm"; readObject depends on it.
        pmap.put("nm",m_dirName);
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
		// Deserialization skips the constructor's null check, so a stream lacking "nm" yields a
		// null name.
		m_dirName = (String) pmap.get("nm");
	}
}
