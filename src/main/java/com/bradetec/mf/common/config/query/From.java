package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents the base class used to represent from part 
 * of a sql statement. This class does specify the query's
 * target. Three derived classes are used to construct directory, list
 * or type based queries. 
 */
public abstract class From implements Serializable
{
    /**
     * Base for the query target. It writes its own version before any subclass fields in the
     * stream.
     */
    private static final long serialVersionUID = 0L;
    
    /**
     * Any version other than this makes readObject reject the stream, so raising it breaks
     * compatibility with readers expecting 3.
     */
    private static final int SERIALIZATION_VERSION = 3;
     
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		// Util handles the mismatch before any further data is read.
		if(version != SERIALIZATION_VERSION)
		{
			Util.throwSerialVersionMismatch(version,SERIALIZATION_VERSION);
		}
	}
}
