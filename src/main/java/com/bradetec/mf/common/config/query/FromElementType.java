package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class is used to identify the element type to be queried. 
 * This form of query will collect all configuration elements of a particular
 * type.
 */
public final class FromElementType extends From implements Serializable
{
    private static final long serialVersionUID = 0L;
    /**
     * Compared with the incoming version on read; any other value raises a mismatch.
     */
    private static final int SERIALIZATION_VERSION                        = 3;

    private String m_type;
    
    /**
     * This constructor has a single parameter which is the name of
     * the type to be queried.
     * @param type the element type
     */
    public FromElementType(String type)
    {
        // The type is required; it is the only field and is printed as "TYPE <type>".
        if (type == null)
        {
            throw new NullPointerException();
        }
        m_type = type;
    }
    
    /**
     * This method is used internally and should not be called by external applications.
     * @return the element type
     */
    public String getType()
    {
        return m_type;
    }
    
    /**
     * This method is used internally and should not be called by external applications.
     * @return a textual form of this clause
     */
    public String toString()
    {
        return "TYPE " + m_type;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        HashMap pmap = new HashMap(1,1);
        // Stored under the key "tp", which readObject expects.
        pmap.put("tp",m_type);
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
		// Read without the null check the constructor applies.
		m_type = (String) pmap.get("tp");
	}
    
}
