/*
 * Abstract base for where-clause expressions. Its custom serialization writes only a version int;
 * Java serialization writes this superclass data before any subclass data, and each subclass
 * writes its own fields.
 */
package com.bradetec.mf.common.config.query;

import com.bradetec.mf.common.config.query.impl.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class is the base class used by the query package to construct 
 * the where clause.
 */
public abstract class BooleanExpression implements Serializable
{
    private static final long serialVersionUID = 0L;
    
    private static final int SERIALIZATION_VERSION = 3;
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		// The int written by writeObject is read first; any value other than 3 is passed to
		// Util.throwSerialVersionMismatch before deserialization continues.
		if(version != SERIALIZATION_VERSION)
		{
			Util.throwSerialVersionMismatch(version,SERIALIZATION_VERSION);
		}
	}
}
