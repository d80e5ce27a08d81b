package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class is used to construct a list of elements to be queried.
 */
public final class FromElementList extends From implements Serializable
{
    private static final long serialVersionUID = 0L;
    
    private static final int SERIALIZATION_VERSION = 3;

    /**
     * The caller's array is stored and returned without copying, so changes to it show through.
     */
    private String[] m_elements;
    
    /**
     * This constructor takes a list of element names (simple strings)
     * @param elementNames the names of the elements to query
     */
    public FromElementList(String[] elementNames)
    {
        // A null array is rejected, but null entries and an empty array are accepted.
        if (elementNames == null)
        {
            throw new NullPointerException();
        }
        m_elements = elementNames;
    }
    
    /**
     * This method is used internally and should not be called by external applications.
     * @return the element names
     */
    public String[] getElementNames()
    {
        return m_elements;
    }
    
    /**
     * This method is used internally and should not be called by external applications.
     * @return a textual form of this clause
     */
    public String toString()
    {
        String result = "ELEMENTS ";
        // Each name goes on its own tab-indented line; an empty list prints just "ELEMENTS ".
        for(int i = 0; i < m_elements.length; i++)
        {
            result = result+"\n\t" + m_elements[i];
        }
        return result;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        HashMap pmap = new HashMap(1,1);
        // The array is written under the key "elmnts".
        pmap.put("elmnts",m_elements);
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
		// A missing key yields null here, so toString will then throw.
		m_elements = (String[])pmap.get("elmnts");
	}
   
}
